/*
 * Schedules and removes the recurring job that applies the configured user action, keeping the
 * settings and the audit trail in step. At start-up a background thread reads the action: one of
 * three known names calls schedule(), and anything else calls unschedule(). schedule() registers a
 * UserDeactivateTask, passing this service so the task can recompute the interval. It then derives
 * the interval from the refresh settings, writes an audit entry, schedules the job and stores the
 * first-run time. destroy() unschedules the job, unregisters the runner and stops the executor.
 * The actionOnUser field is written both by the start-up task and by schedule().
 */
package com.lanvirio.usermanagement.scheduler;

import com.atlassian.sal.api.user.UserManager;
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
import com.lanvirio.usermanagement.utils.CommonUserUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Instant;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserDeactivateService implements InitializingBean, DisposableBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserDeactivateService.class);
    private SchedulerService schedulerService;
    private CommonUserUtils commonUserUtils;
    private UserManagementPluginSettings settings;
    private UserManagementPluginHandler userManagementPluginHandler;
    private UserManager userManager;

    private ExecutorService executor;

    /**
     * The job ID and the runner key share the task class name, so schedule, unschedule and
     * unregisterJobRunner always act on the same job.
     */
    private static final JobId JOB_ID = JobId.of(UserDeactivateTask.class.getName());

    private static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(UserDeactivateTask.class.getName());

    /**
     * Defaults to one day, but every schedule() call overwrites it.
     */
    long refreshIntervalInMiliseconds = UserManagementPluginCommonConstants.ONE_DAY_TIME_IN_MILLISECOND;
    private String actionOnUser;
    @Autowired
    public UserDeactivateService(CommonUserUtils commonUserUtils, UserManagementPluginSettings settings, SchedulerService schedulerService, UserManagementPluginHandler userManagementPluginHandler, UserManager userManager) {
        this.schedulerService = schedulerService;
        this.commonUserUtils = commonUserUtils;
        this.settings = settings;
        this.userManagementPluginHandler = userManagementPluginHandler;
        this.userManager = userManager;
    }

    //Start the scheduler that runs the selected action on users at the configured interval.
    public void schedule() throws UnknownHostException, SchedulerServiceException {
        LOGGER.debug("Scheduling scheduler for deactivation task");
        /* Registering the Job RUnner for the UserDeactivation Functionality */
        schedulerService.registerJobRunner(JOB_RUNNER_KEY, new UserDeactivateTask(commonUserUtils ,settings , this, userManagementPluginHandler));

        refreshIntervalInMiliseconds = getRefreshIntervalInMilis();
        LOGGER.debug("Refresh Interval in millis=" + refreshIntervalInMiliseconds);

        // The schedule and settings both get this first-run time, one interval from now.
        Date firstRun = Date.from(Instant.now().plusMillis(refreshIntervalInMiliseconds));
        InetAddress ip = InetAddress.getLocalHost();

        JobConfig jobConfig = JobConfig.forJobRunnerKey(JOB_RUNNER_KEY)
                .withRunMode(RunMode.RUN_LOCALLY)
                .withSchedule(Schedule.forInterval(refreshIntervalInMiliseconds, firstRun));

        try {
            actionOnUser = settings.getActionOnUser();
            String action;
            // The two named values get their own labels, and any other value is described as the
            // combined action. The label only affects the audit text.
            switch (actionOnUser) {
                case "autoDeactivateUser":
                    action = "Auto Deactivate User";
                    break;
                case "removeGroupsFromUsers":
                    action = "Remove Groups From Users";
                    break;
                default:
                    action = "Remove Groups From Users and Auto Deactivate User";
                    break;
            }
            // The "Scheduler Enabled" entry is written before scheduleJob. If scheduling then
            // fails, both this entry and the "Scheduler Failed" entry remain.
            userManagementPluginHandler.storeAuditLogs("system",ip.getHostAddress(), "Scheduler Enabled", "Scheduler has been enabled. Applied operation: " + action + ".", "Success");
            schedulerService.scheduleJob(JOB_ID, jobConfig);
            // The next-run time is stored only once scheduleJob has succeeded.
            settings.setNextScheduledRunTime(firstRun);
        } catch (SchedulerServiceException e) {
            LOGGER.error("An error occurred while scheduling user deactivation task ", e);
            userManagementPluginHandler.storeAuditLogs("system", ip.getHostAddress(), "Scheduler Failed", "Failed to configure scheduler.", "Error");
            throw e;
        }

    }

@Override
public void afterPropertiesSet() {
    LOGGER.debug("Initializing UserDeactivateService: Evaluating actionOnUser for scheduler setup.");
    executor = Executors.newSingleThreadScheduledExecutor();
    // Runs on a separate thread, so bean start-up does not wait for scheduling. Any exception is
    // logged and not rethrown, which leaves the job unscheduled.
    executor.submit(() -> {
        try {
            actionOnUser = settings.getActionOnUser();
            // Matching ignores case, and only these three names lead to scheduling.
            if ("autoDeactivateUser".equalsIgnoreCase(actionOnUser) ||
                "removeGroupsFromUsers".equalsIgnoreCase(actionOnUser) ||
                "removeGroupsAndAutoDeactivate".equalsIgnoreCase(actionOnUser)) {
                LOGGER.info("Scheduler will be initialized for actionOnUser='{}'", actionOnUser);
                schedule();
            } else {
                LOGGER.info("No scheduling required for actionOnUser='{}'. Scheduler will be disabled.", actionOnUser);
                // Unscheduling also happens when no action is selected, so such a start-up writes
                // a "Scheduler Disabled" audit entry.
                unschedule();
            }
        } catch (Exception e) {
            LOGGER.error("An error occurred during scheduler initialization", e);
        }
    });
}

    @Override
public void destroy() {
    LOGGER.debug("UserDeactivateService: destroy() called, unscheduling jobs and shutting down executor.");
    try {
        unschedule();
        // destroy also unregisters the runner, which unschedule() does not do. Both steps share
        // one catch, so an exception from unschedule skips the unregister.
        schedulerService.unregisterJobRunner(JOB_RUNNER_KEY);
    } catch (Exception e) {
        LOGGER.error("UserDeactivateService: Exception while unscheduling user task", e);
    }
    if (executor != null && !executor.isShutdown()) {
        LOGGER.info("UserDeactivateService: Shutting down executor.");
        executor.shutdownNow();
    }
    LOGGER.debug("UserDeactivateService: destroy() completed.");
}

    //Unscheduling the service.
    public void unschedule() throws UnknownHostException {
        LOGGER.debug("Initiating the unschedule operation " + JOB_ID);
        // Nothing here is caught. A host lookup failure propagates after the job has already been
        // removed and the next-run time cleared.
        schedulerService.unscheduleJob(JOB_ID);
        settings.setNextScheduledRunTime(null);
        InetAddress ip = InetAddress.getLocalHost();
        userManagementPluginHandler.storeAuditLogs("system",ip.getHostAddress(), "Scheduler Disabled", "Scheduler Disabled for the Action on User.", "Success");
    }

    //To get the refresh interval in milis for scheduler interval
    public long getRefreshIntervalInMilis() {
        String refreshInterval = settings.getRefreshInterval();
        int customRefreshInterval = settings.getCustomRefreshInterval();
        String customRefreshIntervalUnit = settings.getCustomRefreshIntervalUnit();
        LOGGER.debug("getRefreshIntervalInMills called.");

        long interval;
        if (StringUtils.equalsIgnoreCase(refreshInterval, "hourly")) {
            interval = 60;
        } else if (StringUtils.equalsIgnoreCase(refreshInterval, "twicedaily")) {
            interval = 12 * 60;
        } else if (StringUtils.equalsIgnoreCase(refreshInterval, "daily")) {
            interval = 24 * 60;
        } else if (StringUtils.equalsIgnoreCase(refreshInterval, "weekly")) {
            interval = 24 * 60 * 7;
        } else if (StringUtils.equalsIgnoreCase(refreshInterval,"monthly")){
            interval = 24 * 60 * 30;
        } else if (StringUtils.equalsIgnoreCase(customRefreshIntervalUnit, "hours")) {
            // The custom products are computed in int arithmetic; widening to long happens only at
            // the final multiply.
            interval = customRefreshInterval * 60;
        } else if (StringUtils.equalsIgnoreCase(customRefreshIntervalUnit, "days")) {
            interval = customRefreshInterval * 24 * 60;
        } else {
            interval = customRefreshInterval;
        }

        interval *= 60 * 1000;
        return interval;
    }

}
