/*
 * Stand-in for the job API's job type, which no registry here serves. Written from its caller,
 * MultiThreadedOperation, which hands a job its provider callback and then runs it.
 */
package routines.system.api;

/**
 * One job instance, serving the request it takes from its provider callback.
 */
public interface TalendESBJob {

    /**
     * Sets the callback the job takes its request from and sends its response to.
     *
     * @param callback the provider side of one request
     */
    void setProviderCallback(ESBProviderCallback callback);

    /**
     * Runs the job to its end.
     *
     * @param args the job's arguments, such as {@code --context_param key=value}
     * @return the job's exit code, 0 on success
     */
    int runJob(String[] args);
}
