package com.lanvirio.usermanagement.dto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Progress of one CSV import: written by the import thread, read by the status request, hence
 * the volatile fields and the synchronized message list.
 */
public class ImportJob {

    public final String jobId;
    public volatile String status = "RUNNING";
    public volatile int totalRows;
    public volatile int processedRows;
    public volatile int successCount;
    public volatile int errorCount;
    public final List<String> errorMessages = Collections.synchronizedList(new ArrayList<>());

    public ImportJob(String jobId) {
        this.jobId = jobId;
    }

}
