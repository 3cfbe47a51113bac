package app.utils.soap;

/**
 * Strategy interface for launching a single Talend ESB job instance.
 */
public interface JobLauncher {

    /**
     * Retrieve the {@link GenericOperation} that can execute the job whose
     * implementation class is <code>jobFqn</code>.
     *
     * @param jobFqn fully-qualified class name of the Talend job implementation
     * @param args   arguments passed to the job
     * @return a GenericOperation ready to execute the job
     */
    GenericOperation retrieveOperation(String jobFqn, String[] args);
}
