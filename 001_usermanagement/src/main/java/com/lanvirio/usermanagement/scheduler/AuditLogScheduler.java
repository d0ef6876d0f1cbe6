/*
 * Registers the audit-log cleanup job with the Atlassian scheduler and keeps the plugin settings
 * and audit trail in step with it. At bean start-up a background thread checks the auto-delete
 * flag. If the flag is set, it calls schedule(), which registers an AuditLogTask runner, picks the
 * interval from the scheduler type, schedules the job, and records the first-run time and an audit
 * entry. unschedule() removes the job and clears the stored next-run time, and destroy() calls it
 * before stopping the start-up executor. The scheduler type, day count and next-run time all live
 * in the shared settings object.
 */
package com.lanvirio.usermanagement.scheduler;

import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginCommonConstants;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginHandler;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Instant;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

//Scheduler service to auto-delete audit logs at the configured interval.
@Component
public class AuditLogScheduler implements InitializingBean, DisposableBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuditLogScheduler.class);
    private SchedulerService schedulerService;
    private UserManagementPluginSettings settings;
    private UserManagementPluginHandler pluginHandler;

/**
 * Created in afterPropertiesSet to carry the single start-up task, and shut down in destroy.
 */
private ScheduledExecutorService executor;

    /**
     * The job ID and the runner key are built from the same task class name, so schedule() and
     * unschedule() always address the one job.
     */
    private static final JobId JOB_ID = JobId.of(AuditLogTask.class.getName());

    private static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(AuditLogTask.class.getName());

    private static final long DAILY_INTERVAL_MILLIS = UserManagementPluginCommonConstants.ONE_DAY_TIME_IN_MILLISECOND;

    @Autowired
    public AuditLogScheduler(SchedulerService schedulerService, UserManagementPluginSettings settings, UserManagementPluginHandler pluginHandler) {
        this.schedulerService = schedulerService;
        this.settings = settings;
        this.pluginHandler = pluginHandler;
    }

/**
 * The scheduler type must be "daily" or "custom", compared ignoring case. Anything else, including
 * null, throws SchedulerServiceException before a job is scheduled, although by then the runner
 * has already been registered.
 */
public void schedule() throws SchedulerServiceException, UnknownHostException {
    LOGGER.debug("Scheduling scheduler for Audit Log schedular task");
    schedulerService.registerJobRunner(JOB_RUNNER_KEY, new AuditLogTask(settings, pluginHandler));

    String schedulerType = settings.getSchedulerType();
    long refreshIntervalInMillis;
    // The host address is resolved once and used for whichever audit entry is written below. If
    // resolution fails, UnknownHostException is thrown before any scheduling.
    InetAddress ip = InetAddress.getLocalHost();
    String actionDescription;

    if ("daily".equalsIgnoreCase(schedulerType)) {
        refreshIntervalInMillis = DAILY_INTERVAL_MILLIS; // Daily interval
        actionDescription = "Auto-delete logs scheduler enabled (Daily) with interval of 24 hours";
        LOGGER.debug("Scheduled for daily runs with interval: " + refreshIntervalInMillis + " milliseconds");
    } else if ("custom".equalsIgnoreCase(schedulerType)) {
        refreshIntervalInMillis = getRefreshIntervalInMilis(); // Custom interval
        // Dividing by the one-day constant turns the millisecond interval back into a day count
        // for the audit text.
        actionDescription = "Auto-delete logs scheduler enabled (Custom) with interval of " + (refreshIntervalInMillis / UserManagementPluginCommonConstants.ONE_DAY_TIME_IN_MILLISECOND) + " days";
        LOGGER.debug("Scheduled for custom runs with interval: " + refreshIntervalInMillis + " milliseconds");
    } else {
        LOGGER.error("Invalid scheduler type: " + schedulerType);
        throw new SchedulerServiceException("Invalid scheduler type: " + schedulerType);
    }

    // The schedule, settings and the audit entry all get this first-run time, one interval from
    // now.
    Date firstRun = Date.from(Instant.now().plusMillis(refreshIntervalInMillis));
    LOGGER.debug("First run scheduled for: " + firstRun);

    // RUN_LOCALLY ties the job to this node. Schedule.forInterval repeats every
    // refreshIntervalInMillis starting at firstRun, so nothing runs immediately after scheduling.
    JobConfig jobConfig = JobConfig.forJobRunnerKey(JOB_RUNNER_KEY)
            .withRunMode(RunMode.RUN_LOCALLY)
            .withSchedule(Schedule.forInterval(refreshIntervalInMillis, firstRun));

    try {
        schedulerService.scheduleJob(JOB_ID, jobConfig);
        // The next-run time and the success entry are stored only after scheduleJob returns. On
        // failure, a failure entry is written and the exception is rethrown to the caller.
        settings.setNextSchedulerRunTime(firstRun);
        pluginHandler.storeAuditLogs("system", ip.getHostAddress(), "Scheduler Enabled",
            "Scheduler has been enabled. " + actionDescription + ". First run scheduled for: " + firstRun, "Success");
    } catch (SchedulerServiceException e) {
        LOGGER.error("An error occurred while scheduling audit log task", e);
        pluginHandler.storeAuditLogs("system", ip.getHostAddress(), "Scheduler Enable Failed",
            "Failed to enable scheduler. Error: " + e.getMessage(), "Error");
        throw e;
    }
}

    /**
     * After unscheduling, this clears the stored next-run time and writes a "Scheduler Disabled"
     * audit entry; the job runner stays registered.
     */
    public void unschedule() throws UnknownHostException {
        LOGGER.debug("Initiating the unschedule operation " + JOB_ID);
        try {
            schedulerService.unscheduleJob(JOB_ID);
            settings.setNextSchedulerRunTime(null);
            InetAddress ip = InetAddress.getLocalHost();
            pluginHandler.storeAuditLogs("system", ip.getHostAddress(), "Scheduler Disabled", "Scheduler Disabled for Auto-delete logs.", "Success");
        } catch (Exception e) {
            LOGGER.error("An error occurred while unscheduling audit log task", e);
            // The catch only logs before rethrowing. Java's precise rethrow keeps the declared
            // type at UnknownHostException, because the try block throws no other checked
            // exception.
            throw e;
        }
    }

    //Method to initiate the scheduler when plugin is installed.
    @Override
    public void afterPropertiesSet() throws Exception {
        // Scheduling runs on this executor, so afterPropertiesSet returns before the job exists.
        // Any failure in schedule() is logged inside the task and does not fail bean start-up.
        executor = Executors.newSingleThreadScheduledExecutor();
        executor.submit(() -> {
            try {
                LOGGER.debug("Initializing AuditLogScheduler: checking if auto-delete audit logs is enabled.");
                if (settings.getAutoDeleteAuditLogs()) {
                    LOGGER.debug("Auto-delete audit logs is enabled. Attempting to schedule audit log task.");
                    schedule();
                } else {
                    LOGGER.debug("Auto-delete audit logs is disabled. Skipping scheduler initialization.");
                }
            } catch (Exception e) {
                LOGGER.error("Failed to schedule Audit Log", e);
            }
        });
    }

@Override
public void destroy() throws Exception {
    try {
        unschedule();
    } catch (UnknownHostException e) {
        LOGGER.error("AuditLogScheduler: Failed to unschedule Audit Log", e);
    }
    // shutdownNow interrupts the start-up task if it is still running.
    if (executor != null && !executor.isShutdown()) {
        LOGGER.info("AuditLogScheduler: Shutting down executor.");
        executor.shutdownNow();
    }
}

    /**
     * Converts the configured day count to milliseconds. Days times 24 times 60 gives minutes, and
     * times 60,000 gives milliseconds, so 7 days becomes 10,080 minutes and then 604,800,000 ms.
     * The setting must be non-null, because it is unboxed here.
     */
    public long getRefreshIntervalInMilis() {
        Integer noOfDays = settings.getAutoDeleteLogsAfterDays();
        LOGGER.debug("getRefreshIntervalInMills called.");

        long interval;
        // This product is computed in int arithmetic and only then widened to long. The multiply
        // on the next step is done in long.
        interval = noOfDays * 24 * 60;

        interval *= 60 * 1000;
        return interval;
    }
}
