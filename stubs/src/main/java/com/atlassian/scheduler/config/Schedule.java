// Stand-in for the Atlassian host API (atlassian-scheduler): only the members this plug-in calls.
package com.atlassian.scheduler.config;

import java.util.Date;

/** An interval schedule: first run at firstRunTime (null: as soon as possible), then every intervalInMillis (0: once). */
public final class Schedule {

    private final long intervalInMillis;
    private final Date firstRunTime;

    private Schedule(long intervalInMillis, Date firstRunTime) {
        this.intervalInMillis = intervalInMillis;
        this.firstRunTime = firstRunTime == null ? null : new Date(firstRunTime.getTime());
    }

    public static Schedule forInterval(long intervalInMillis, Date firstRunTime) {
        if (intervalInMillis < 0) {
            throw new IllegalArgumentException("intervalInMillis must not be negative: " + intervalInMillis);
        }
        return new Schedule(intervalInMillis, firstRunTime);
    }

    public long getIntervalInMillis() {
        return intervalInMillis;
    }

    public Date getFirstRunTime() {
        return firstRunTime == null ? null : new Date(firstRunTime.getTime());
    }
}
