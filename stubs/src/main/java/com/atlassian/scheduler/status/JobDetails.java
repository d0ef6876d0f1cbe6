// Stand-in for the Atlassian host API (atlassian-scheduler): only the members this plug-in calls.
package com.atlassian.scheduler.status;

public interface JobDetails {

    /** True when a JobRunner is registered for the job's runner key. */
    boolean isRunnable();
}
