/*
 * Job runner that trims the stored audit-log list each time the scheduler fires. runJob seeds the
 * last-run time if none exists, checks the license, and then calls deleteAuditLogs. That method
 * hands the list, the age limit and the retention count to the plugin handler and writes back the
 * list the handler returns. All state is read from and written to the shared settings object.
 */
package com.lanvirio.usermanagement.scheduler;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginHandler;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//The task that does the actual scheduled scheduler runs periodically.
public class AuditLogTask implements JobRunner {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuditLogTask.class);

    public UserManagementPluginSettings settings;
    public UserManagementPluginHandler pluginHandler;

    public AuditLogTask(UserManagementPluginSettings settings, UserManagementPluginHandler pluginHandler) {
        this.settings = settings;
        this.pluginHandler = pluginHandler;
    }

    @Override
    public JobRunnerResponse runJob(JobRunnerRequest request) {
        try {
            LOGGER.debug("Running the job.....");
            // The first run seeds the last-run time, so it gets set even when the license check
            // that follows fails.
            if (settings.getLastRunTime() == null) {
                settings.setLastRunTime(new Date());
                LOGGER.debug("Audit log scheduler last run time not found. Initializing with current timestamp as first run.");
            }

            if (settings.checkLicenseValidation(null)) {
                deleteAuditLogs();
                // The last-run time is refreshed only after a licensed run finishes without an
                // exception.
                settings.setLastRunTime(new Date());

            } else {
                LOGGER.error("License validation failed: An error occurred during the validation process.");
            }
        } catch (Exception e) {
            LOGGER.error("An error occurred while executing the process", e);
        }
        // Success is returned on every path, including caught exceptions and failed license
        // checks; failures show up only in the log.
        return JobRunnerResponse.success();
    }

    //Method to call delete audit logs method by listing out all present audit logs.
    public void deleteAuditLogs() throws ParseException {
        // The flag is re-checked at run time, so a job that is still scheduled after the setting
        // is turned off leaves the logs untouched.
        if (settings.getAutoDeleteAuditLogs()) {
            List<String> auditLogs = settings.getAuditLogs();
            Integer pastDays = settings.getAutoDeleteLogsAfterDays();
            Integer numberOfEntriesToRetain = settings.getNumberOfEntriesToRetain();
            LOGGER.debug("Total logs before deletion: {}", auditLogs.size());

            List<String> logsAfterDeletion = pluginHandler.autoDeleteAuditLogs(auditLogs, pastDays, numberOfEntriesToRetain);
            LOGGER.debug("Total logs after deletion: {}", logsAfterDeletion.size());
            // The deleted count is the size difference; for example, 120 entries before and 90
            // after reports 30.
            LOGGER.debug("Total logs deleted: {}", (auditLogs.size() - logsAfterDeletion.size()));
            settings.setAuditLogs(logsAfterDeletion);
            LOGGER.debug("Successfully deleted logs!");
        }
    }
}
