package app.platform;

import jobs.JobScheduler;

/**
 * The SDK's JobScheduler over its key-value store.
 */
public class JobSchedulerImpl implements JobScheduler {
    public final KeyValueStore store;

    public JobSchedulerImpl(KeyValueStore store) {
        // The key-value store is passed in, not created, so callers share it.
        this.store = store;
    }
}
