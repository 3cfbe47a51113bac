package app.utils.soap;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import routines.system.api.ESBProviderCallback;
import routines.system.api.TalendESBJob;
import routines.system.api.TalendESBJobFactory;

/**
 * {@link GenericOperation} that runs one new job from a shared factory for every start, on an
 * executor, so concurrent requests are each served by their own job.
 * <p>
 * Each started job takes one request handed to {@link #invoke(Object)} and answers it; the caller
 * of invoke waits for that answer, or for the job's failure.
 */
public class MultiThreadedOperation implements GenericOperation {

    private static final Logger LOG = Logger.getLogger(MultiThreadedOperation.class.getName());

    private final TalendESBJobFactory factory;

    private final String name;

    /**
     * Arguments for a start that gives none; null for none.
     */
    private final String[] defaultArgs;

    private final ExecutorService executorService;

    /**
     * Requests handed over and not yet taken by a job.
     */
    private final BlockingQueue<Exchange> requests = new LinkedBlockingQueue<>();

    private boolean stopped;

    /**
     * @param factory         makes the job instances
     * @param name            the job's name, used in messages
     * @param defaultArgs     arguments for a start that gives none; may be null
     * @param executorService runs the jobs
     */
    public MultiThreadedOperation(TalendESBJobFactory factory, String name, String[] defaultArgs,
            ExecutorService executorService) {
        this.factory = factory;
        this.name = name;
        this.defaultArgs = defaultArgs;
        this.executorService = executorService;
    }

    @Override
    public synchronized void start(String[] args) {
        if (stopped) {
            throw new IllegalStateException("Operation for job " + name + " is stopped");
        }
        String[] jobArgs = args != null ? args : defaultArgs;
        TalendESBJob job = factory.newTalendESBJob();
        JobCallback callback = new JobCallback();
        job.setProviderCallback(callback);
        executorService.execute(() -> {
            Throwable failure;
            try {
                int exitCode = job.runJob(jobArgs);
                failure = new IllegalStateException("Job " + name + " ended with exit code " + exitCode + " without a response");
            } catch (Throwable e) {
                failure = e;
            }
            try {
                // A request already answered keeps its answer.
                callback.fail(failure);
            } catch (RuntimeException e) {
                LOG.log(Level.FINE, "Job " + name + " ended without a request", e);
            }
        });
    }

    @Override
    public Object invoke(Object request) throws Exception {
        Exchange exchange = new Exchange(request);
        synchronized (this) {
            if (stopped) {
                throw new IllegalStateException("Operation for job " + name + " is stopped");
            }
            requests.add(exchange);
        }
        try {
            return exchange.response.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw e;
        }
    }

    @Override
    public synchronized void stop() {
        stopped = true;
        Exchange exchange;
        while ((exchange = requests.poll()) != null) {
            exchange.response.completeExceptionally(new IllegalStateException("Operation for job " + name + " was stopped"));
        }
    }

    /**
     * One request and the response its caller waits for.
     */
    private static final class Exchange {
        private final Object request;
        private final CompletableFuture<Object> response = new CompletableFuture<>();

        private Exchange(Object request) {
            this.request = request;
        }
    }

    /**
     * The provider side of one job: the request it took and where its answer goes.
     */
    private final class JobCallback implements ESBProviderCallback {

        private Exchange exchange;

        @Override
        public Object getRequest() {
            try {
                exchange = requests.take();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Job " + name + " was interrupted waiting for its request", e);
            }
            return exchange.request;
        }

        @Override
        public void sendResponse(Object response) {
            exchange.response.complete(response);
        }

        /**
         * Fails this job's request; a job that failed before taking one takes it first, so the
         * request it was started for does not wait for ever.
         */
        private void fail(Throwable failure) {
            if (exchange == null) {
                getRequest();
            }
            exchange.response.completeExceptionally(failure);
        }
    }
}
