// Stand-in for the Atlassian host API (atlassian-scheduler): only the members this plug-in calls.
package com.atlassian.scheduler;

public final class JobRunnerResponse {

    private static final JobRunnerResponse SUCCESS = new JobRunnerResponse();

    private JobRunnerResponse() {
    }

    public static JobRunnerResponse success() {
        return SUCCESS;
    }

    public static JobRunnerResponse failed(Throwable cause) {
        return new JobRunnerResponse();
    }
}
