/*
 * Stand-in for the job API's factory type, which no registry here serves. Written from its
 * callers: StandaloneJobLauncher loads an implementation by class name and MultiThreadedOperation
 * asks it for one new job per request.
 */
package routines.system.api;

/**
 * Makes new instances of one job.
 */
public interface TalendESBJobFactory {

    /**
     * @return a new job instance, ready to be given its callback and run.
     */
    TalendESBJob newTalendESBJob();
}
