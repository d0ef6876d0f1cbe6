// Stand-in for the Atlassian host API (atlassian-scheduler): only the members this plug-in calls.
package com.atlassian.scheduler.config;

public enum RunMode {
    RUN_LOCALLY
}
