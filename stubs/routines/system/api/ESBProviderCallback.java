/*
 * Stand-in for the job API's provider callback, which no registry here serves. Written from its
 * callers: a job takes its request from it and sends its response to it, and
 * MultiThreadedOperation implements it.
 */
package routines.system.api;

/**
 * The provider side of a job: where the job's request comes from and its response goes to.
 */
public interface ESBProviderCallback {

    /**
     * @return the request this job serves, waiting until one is handed over.
     */
    Object getRequest();

    /**
     * @param response the job's answer to its request
     */
    void sendResponse(Object response);
}
