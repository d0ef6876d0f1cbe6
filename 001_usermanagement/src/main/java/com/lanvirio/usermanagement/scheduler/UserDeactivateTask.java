/*
 * Job runner that applies the configured user action on each scheduled run. After a license check
 * it writes a "Scheduler Triggered" audit entry and calls the user utility's doActionOnUser. It
 * then records the last-run time and a next-run time computed through the owning
 * UserDeactivateService.
 */
package com.lanvirio.usermanagement.scheduler;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginHandler;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;
import com.lanvirio.usermanagement.utils.CommonUserUtils;

import java.net.InetAddress;
import java.time.Instant;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//The task that does the actual scheduled scheduler runs periodically.
public class UserDeactivateTask implements JobRunner {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserDeactivateTask.class);

    public CommonUserUtils commonUserUtils;
    public UserManagementPluginSettings settings;
    public UserDeactivateService userDeactivateService;
    public UserManagementPluginHandler userManagementPluginHandler;
    public UserDeactivateTask(CommonUserUtils commonUserUtils, UserManagementPluginSettings settings, UserDeactivateService userDeactivateService, UserManagementPluginHandler userManagementPluginHandler) {
        this.commonUserUtils = commonUserUtils;
        this.settings = settings;
        this.userDeactivateService = userDeactivateService;
        this.userManagementPluginHandler = userManagementPluginHandler;
    }

    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        try {
            LOGGER.debug("Running the job.....");
            if (settings.checkLicenseValidation(null)) {
                // The audit write has its own catch, so a failed entry or host lookup does not
                // stop the user action.
                try {
                    InetAddress ip = InetAddress.getLocalHost();
                    userManagementPluginHandler.storeAuditLogs("system", ip.getHostAddress(), "Scheduler Triggered", "Scheduler Triggered for the selected action: " + settings.getActionOnUser() + ".", "Success");
                } catch (Exception e) {
                    LOGGER.error("Error storing scheduler triggered audit log", e);
                }
                commonUserUtils.doActionOnUser();

                // Both run times are saved only when doActionOnUser returns normally; an exception
                // there skips both.
                settings.setLastSchedulerRunTime(new Date());
                 long refreshIntervalInMiliseconds = userDeactivateService.getRefreshIntervalInMilis();
                // The next-run time is measured from the end of this run using the current refresh
                // settings. For example, with an hourly setting it is now plus 3,600,000 ms.
                Date nextRun = Date.from(Instant.now().plusMillis(refreshIntervalInMiliseconds));
                settings.setNextScheduledRunTime(nextRun);
            } else {
                LOGGER.error("License validation failed: An error occurred during the validation process.");
            }
        } catch (Exception e) {
            LOGGER.error("An error occurred while executing the process", e);
        }
        // Success is returned on every path; failed license checks and exceptions appear only in
        // the log.
        return JobRunnerResponse.success();
    }
}
