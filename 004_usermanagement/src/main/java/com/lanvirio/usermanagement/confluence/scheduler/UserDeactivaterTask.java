/*
 * Job runner that asks UserDeactivaterScheduler to check last login times and logs the boolean
 * result. When the check throws, it reports a failed run carrying the exception.
 */
package com.lanvirio.usermanagement.confluence.scheduler;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserDeactivaterTask implements JobRunner {

    @Autowired
    private UserDeactivaterScheduler deactivaterScheduler;
    private static final Logger LOGGER = LoggerFactory.getLogger(UserDeactivaterTask.class);
    /**
     * An instance field of this single bean, so it holds the result of the latest run and each run
     * overwrites it.
     */
    Boolean scheduler_status = false;

    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        try {
            LOGGER.debug("Running the job.....");
            scheduler_status = deactivaterScheduler.CheckLastLoginTime();
            LOGGER.debug("Completed the Scheduler :" + scheduler_status);

        } catch (Exception e) {
            LOGGER.error("An error occurred while executing the process : " + e);
            // Unlike AuditLogTask, the failure goes back to the scheduler with the exception
            // instead of being reported as success.
            return JobRunnerResponse.failed(e);
        }
        return JobRunnerResponse.success();
    }
}
