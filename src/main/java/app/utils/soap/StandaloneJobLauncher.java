package app.utils.soap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import routines.system.api.TalendESBJobFactory;

/**
 * Standalone implementation of {@link JobLauncher}.
 * <p>
 * Reflectively loads the configured Talend job implementation class from the
 * classpath, instantiates a {@link TalendESBJobFactory} directly and wraps it
 * in a {@link MultiThreadedOperation} so multiple concurrent SOAP calls are
 * supported.
 */
public class StandaloneJobLauncher implements JobLauncher {

    private static final Logger LOG = Logger.getLogger(StandaloneJobLauncher.class.getName());

    /**
     * Thread pool used by {@link MultiThreadedOperation}. Daemon threads
     * so that JVM exit is not blocked.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            // The counter starts at 1, so threads are named soap-job-worker-1, soap-job-worker-2
            // and so on.
            Thread t = new Thread(r, "soap-job-worker-" + counter.getAndIncrement());
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * Cache of GenericOperation instances per job FQN so we don't reinstantiate
     * the factory for every call.
     */
    private final Map<String, GenericOperation> operations = new ConcurrentHashMap<>();

    @Override
    public synchronized GenericOperation retrieveOperation(String jobFqn, String[] args) {
        // Operations are cached per job class name, so every args value for that class reuses the
        // first operation built. Only the factory is shared; each call still starts the job.
        GenericOperation op = operations.get(jobFqn);
        if (op == null) {
            LOG.info("Loading standalone job class: " + jobFqn);
            TalendESBJobFactory factory = loadJobFactory(jobFqn);
            op = new MultiThreadedOperation(factory, jobFqn, null, executorService);
            operations.put(jobFqn, op);
        }
        // Runs on every call, cached or new, so each request starts the job with its own args.
        op.start(args);
        return op;
    }

    /**
     * Stops all cached operations and shuts down the executor.
     */
    public void shutdown() {
        for (GenericOperation op : operations.values()) {
            try {
                op.stop();
            } catch (Exception e) {
                LOG.warning("Error stopping operation during shutdown: " + e.getMessage());
            }
        }
        // Called after every operation has been stopped; queued tasks are dropped and running
        // workers are interrupted.
        executorService.shutdownNow();
    }

    /**
     * Reflectively loads the {@link TalendESBJobFactory} implementation class.
     *
     * @param fqn fully-qualified class name
     * @return a new factory instance
     */
    private static TalendESBJobFactory loadJobFactory(String fqn) {
        try {
            // Needs a public no-arg constructor; any failure, including a class that is not a
            // TalendESBJobFactory, becomes the RuntimeException below.
            Class<?> cls = Class.forName(fqn);
            return (TalendESBJobFactory) cls.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Cannot load standalone job class '" + fqn + "': " + e.getMessage(), e);
        }
    }
}
