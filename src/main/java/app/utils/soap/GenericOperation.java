package app.utils.soap;

/**
 * An operation of the SOAP service, backed by a job: started with the job's arguments, then
 * handed the request that the started job serves.
 */
public interface GenericOperation {

    /**
     * Starts the job with the given arguments, ready to serve the next request handed over.
     *
     * @param args arguments passed to the job
     */
    void start(String[] args);

    /**
     * Hands a started job its request and waits for the job's response.
     *
     * @param request the request passed to the job
     * @return the job's response
     * @throws Exception the job's failure, or why no job could serve the request
     */
    Object invoke(Object request) throws Exception;

    /**
     * Stops the operation: requests still waiting fail and new ones are refused.
     */
    void stop();
}
