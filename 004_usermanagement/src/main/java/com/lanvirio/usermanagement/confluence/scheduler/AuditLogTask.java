/*
 * Runs the audit log clean-up when the scheduler fires the job that AuditLogScheduler registered.
 * It calls that scheduler's deleteAuditLogs, logs the result, and reports success in every case,
 * even when deletion throws.
 */
package com.lanvirio.usermanagement.confluence.scheduler;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;

import javax.annotation.Nullable;

import lombok.Getter;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ConfluenceComponent
@Component
@Getter
@Setter
public class AuditLogTask implements JobRunner {

    private static Logger LOGGER = LoggerFactory.getLogger(AuditLogTask.class);

    /**
     * Field injection closes the loop with AuditLogScheduler, which injects this task as its
     * runner.
     */
    @Autowired
    private AuditLogScheduler auditLogScheduler;

    @Nullable
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        Boolean scheduler_status = false;
        LOGGER.debug("Inside AuditLogTask execute ");
        try {
            if (auditLogScheduler != null) {
                scheduler_status = auditLogScheduler.deleteAuditLogs();
            }
            LOGGER.info("Completed the Scheduler :" + scheduler_status);
        } catch (Throwable t) {
            LOGGER.error("Error in task : " + t.getMessage());
        }
        return JobRunnerResponse.success();
    }
}
