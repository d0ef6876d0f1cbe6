// Stand-in for the Atlassian host API (atlassian-scheduler): only the members this plug-in calls.
package com.atlassian.scheduler;

/** Handed to a JobRunner for one run; the plug-in reads nothing from it. */
public interface JobRunnerRequest {
}
