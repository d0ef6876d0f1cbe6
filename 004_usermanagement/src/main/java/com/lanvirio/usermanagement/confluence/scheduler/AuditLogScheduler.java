/*
 * Sets up and tears down a recurring job that prunes the stored audit log list, and records an
 * audit entry when a user switches that job on or off. After Spring has built the bean, it
 * schedules the job, but only if the auto-delete setting is on. When Spring destroys the bean, it
 * unschedules the job without writing an audit entry. When the job fires, AuditLogTask calls back
 * into deleteAuditLogs, which swaps the stored list for the pruned one while holding a lock on the
 * plugin handler. The isManualTrigger flag decides whether the schedule or unschedule action is
 * itself written to the audit log.
 */
package com.lanvirio.usermanagement.confluence.scheduler;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.scheduling.PluginScheduler;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginCommonConstants;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginHandler;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;
import com.lanvirio.usermanagement.confluence.utility.ConfluenceUserManagementUtility;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ConfluenceComponent
@Component
@Getter
@Setter
public class AuditLogScheduler implements InitializingBean, DisposableBean {

    private static Logger LOGGER = LoggerFactory.getLogger(AuditLogScheduler.class);

    private ConfluenceUserManagementUtility UserManagementUtility;
    private UserAccessor userAccessor;
    private PermissionManager permissionManager;
    private UserManagementPluginSettings settings;
    private UserManagementPluginHandler pluginHandler;
    private LoginManager loginManager;

    @ConfluenceImport
    private SchedulerService schedulerService;

    /**
     * Injected as a field rather than through the constructor: AuditLogTask in turn injects this
     * scheduler, so the two beans reference each other.
     */
    @Autowired
    private AuditLogTask auditLogTask;

    public static final String KEY = UserDeactivaterTask.class.getName() + ":instance";
    private static final String JOB_NAME = UserDeactivaterScheduler.class.getName() + ":job";

    /**
     * Runner key and job id are both built from this class name and never change, so every
     * schedule and unschedule call targets the same single job.
     */
    private static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(AuditLogScheduler.class.getName());
    private static final JobId JOB_ID = JobId.of(AuditLogScheduler.class.getName());

    private final PluginScheduler pluginScheduler;

    public AuditLogScheduler(PluginScheduler pluginScheduler, UserManagementPluginSettings settings, ConfluenceUserManagementUtility userManagementUtility, UserAccessor userAccessor, LoginManager loginManager, PermissionManager permissionManager, UserManagementPluginHandler pluginHandler, SchedulerService schedulerService) {
        this.pluginScheduler = pluginScheduler;
        this.settings = settings;
        this.UserManagementUtility = userManagementUtility;
        this.userAccessor = userAccessor;
        this.permissionManager = permissionManager;
        this.loginManager = loginManager;
        this.pluginHandler = pluginHandler;
        this.schedulerService = schedulerService;
    }

    /**
     * Registers the runner and schedules the job. The isManualTrigger flag is true for a user
     * action, which adds an audit entry, and false for start-up, which adds none. Any failure is
     * caught and logged below, so callers never see the declared UnknownHostException.
     */
    public void schedule(Boolean isManualTrigger) throws UnknownHostException {
        LOGGER.info("Scheduling job");
        try {
            // runs once a day, first run three seconds from now
            long refreshTimeInMilliSeconds = UserManagementPluginCommonConstants.ONE_DAY_TIME_IN_MILLISECOND;
            // Example: a call at 10:00:00 gives a first run at 10:00:03, and later runs follow at
            // ONE_DAY_TIME_IN_MILLISECOND intervals from then.
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            cal.add(Calendar.SECOND, 3);
            // The runner must be registered under the key before the job fires, or the scheduler
            // has nothing to call for it.
            schedulerService.registerJobRunner(JOB_RUNNER_KEY, auditLogTask);
            // RUN_LOCALLY keeps the job on this node and does not persist it, which is why
            // afterPropertiesSet schedules it again on each start.
            JobConfig jobConfig = JobConfig.forJobRunnerKey(JOB_RUNNER_KEY)
                    .withRunMode(RunMode.RUN_LOCALLY)
                    .withSchedule(Schedule.forInterval(refreshTimeInMilliSeconds, cal.getTime()));

            schedulerService.scheduleJob(JOB_ID, jobConfig);
            if(isManualTrigger){

                // Null when the current thread has no logged-in user; then the schedule still
                // stands but no audit entry is written.
                ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
                // Records the server's own address in the audit entry, not the address of the
                // user's browser.
                InetAddress ip = InetAddress.getLocalHost();
                if(confluenceUser!= null)
                    pluginHandler.storeAuditLogs(confluenceUser.getName(),ip != null ? ip.getHostAddress() : "","Auto DeleteLogs Scheduler Enabled ","Auto Delete logs Scheduler enabled.","Successful Logs");

            }
        } catch (Exception e) {
            LOGGER.error("An error occurred while scheduling job. " + e.getMessage());
        }
    }

    /**
     * Removes the job if it exists and can run. Audit logging sits in a second, separate try, so
     * an entry is still attempted when unscheduling fails.
     */
    public void unschedule(Boolean isManualTrigger){
        LOGGER.info("Unscheduling job");
        try {
            // Null when no job with this id is scheduled, for example when auto-delete was never
            // on since start-up; then nothing is done.
            JobDetails jobDetails = schedulerService.getJobDetails(JOB_ID);
            if(jobDetails != null) {
                if(jobDetails.isRunnable())
                    schedulerService.unscheduleJob(JOB_ID);
                else
                    LOGGER.info("Scheduler job not runnable or status unknown, no action taken for job: " + JOB_ID);
            }
        } catch (Exception e) {
            LOGGER.error("Unexpected error while unscheduled job: "+ e.getMessage(), e);
        }
        if(isManualTrigger){
            try {
                ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
                InetAddress ip = InetAddress.getLocalHost();
                if(confluenceUser!= null)
                    pluginHandler.storeAuditLogs(confluenceUser.getName(),ip != null ? ip.getHostAddress() : "","Auto DeleteLogs Scheduler Disabled","Auto Delete logs Scheduler disabled.","Successful Logs");
            } catch (Exception e) {
                LOGGER.error("An error occurred while storing audit logs: " + e.getMessage());
            }
        }
    }

    /**
     * A read-modify-write of the stored list. It reads the current entries and the day limit, lets
     * the handler return the entries to keep, and saves that result over the old list. It returns
     * true whenever no exception is thrown.
     */
    public Boolean deleteAuditLogs() throws ParseException {
        // Under the lock storeAuditLogs holds, so an entry stored meanwhile is not written over.
        synchronized (pluginHandler) {
            List<String> logsAfterDeletion = pluginHandler.autoDeleteAuditLogs(settings.getAuditLogs(),settings.getAutoDeleteLogsAfterDays());
            settings.setAuditLogs(logsAfterDeletion);
        }
        LOGGER.debug("Successfully deleted logs!");
        return true;
    }


    /**
     * Passes false so that shutdown writes no audit entry. unschedule already catches its own
     * errors, so the outer catch here seldom triggers.
     */
    @Override
    public void destroy() throws Exception {
        try {
            unschedule(false);
        }
        catch (Exception e){
            LOGGER.debug("No JOB exist. Can't unschedule. : " + e.getMessage());
        }
    }

    /**
     * Runs once after construction and injection, so auditLogTask is set by the time schedule
     * registers it. With the setting off, no job is created at start-up.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        if(settings.getAutoDeleteAuditLogs()) {
            try {
                schedule(false);
            } catch (Exception e) {
                LOGGER.error("Error while scheduling job: "+e.getMessage());
            }
        }
    }
}
