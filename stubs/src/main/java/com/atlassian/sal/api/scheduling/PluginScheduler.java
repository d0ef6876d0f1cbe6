// Stand-in for the Atlassian host API (SAL): only the members this plug-in calls.
package com.atlassian.sal.api.scheduling;

/** Injected by the plug-in but never called: it schedules through com.atlassian.scheduler.SchedulerService. */
public interface PluginScheduler {
}
