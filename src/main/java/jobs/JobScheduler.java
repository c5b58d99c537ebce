package jobs;

/**
 * Schedules the SDK's deferred jobs.
 */
public interface JobScheduler {
}
