/*
 * Writes a given list of users to a CSV file when run, with columns chosen from exportOptions,
 * then creates a sibling ".done" marker that the download servlet waits for. run() builds the
 * header list and submits one task per non-null user to a fixed thread pool. Each task assembles
 * its row and prints it while holding a lock on the shared CSVPrinter, so row order follows task
 * completion rather than the input list. Group names come from the usersAndGroup map passed in,
 * and directory names come from the DirectoryManager. The outcome is recorded through
 * storeAuditLogs with the local host address.
 */
package com.lanvirio.usermanagement.servlet;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginHandler;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;
import com.lanvirio.usermanagement.utils.CommonUserUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoAjaxExportUser implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(MoAjaxExportUser.class);

    private String username;
    private File exportFile;
    /**
     * Keys read in run are Username, Email, FullName, Groups, Status, Directory and LastLoginDate.
     */
    private Map<String, Boolean> exportOptions;
    private Map<String, String> exportParams;
    private UserManager userManager;
    private DirectoryManager directoryManager;
    private UserManagementPluginSettings settings;
    private CommonUserUtils commonUserUtils;
    private CrowdService crowdService;
    private UserManagementPluginHandler userManagementPluginHandler;
    private List<UserTemplate> userTemplates = new ArrayList<>();
    /**
     * Maps a user name to that user's group names; the constructor replaces this initial map with
     * the caller's.
     */
    private Map<String, List<String>> usersAndGroup = Collections.synchronizedMap(new HashMap<>());
    private List<UserTemplate> users = new ArrayList<>();

    /**
     * These flags are overwritten from exportOptions at the start of run; the false defaults are
     * never used for output.
     */
    private Boolean includeUsername = false;
    private Boolean includeEmail = false;
    private Boolean includeFullName = false;
    private Boolean includeGroups = false;
    private Boolean includeStatus = false;
    private Boolean includeDirectory = false;
    private Boolean includeLastLoginDate = false;

    public MoAjaxExportUser(String username, File exportFile, UserManager userManager, DirectoryManager directoryManager,
                            UserManagementPluginSettings settings, CommonUserUtils commonUserUtils,
                            CrowdService crowdService, UserManagementPluginHandler userManagementPluginHandler,
                            Map<String, Boolean> exportOptions, List<UserTemplate> users,
                            Map<String, List<String>> usersAndGroup) {
        this.username = username;
        this.exportFile = exportFile;
        this.userManager = userManager;
        this.directoryManager = directoryManager;
        this.settings = settings;
        this.commonUserUtils = commonUserUtils;
        this.crowdService = crowdService;
        this.userManagementPluginHandler = userManagementPluginHandler;
        this.exportOptions = exportOptions;
        this.users = users;
        this.usersAndGroup = usersAndGroup;
    }

    @Override
    public void run() {
        LOGGER.debug("Run function is called for Export Users...");

        // All seven keys must be present, since the Boolean values are unboxed in the check below.
        includeUsername = exportOptions.get("Username");
        includeEmail = exportOptions.get("Email");
        includeFullName = exportOptions.get("FullName");
        includeGroups = exportOptions.get("Groups");
        includeStatus = exportOptions.get("Status");
        includeDirectory = exportOptions.get("Directory");
        includeLastLoginDate = exportOptions.get("LastLoginDate");

        // Selecting nothing means selecting everything: with all seven flags false, all seven
        // columns are exported.
        boolean includeAll = !includeUsername && !includeEmail && !includeFullName && !includeGroups && !includeStatus && !includeDirectory && !includeLastLoginDate;
        if (includeAll) {
            includeUsername = includeEmail = includeFullName = includeGroups = includeStatus = includeDirectory = includeLastLoginDate = true;
        }

        // Header order must match the order values are added to each row; selecting Email and
        // Status gives the header Email,Status and rows like a@x,Active.
        List<String> activeHeaders = new ArrayList<>();
        if (includeUsername) activeHeaders.add("Username");
        if (includeEmail) activeHeaders.add("Email");
        if (includeFullName) activeHeaders.add("FullName");
        if (includeGroups) activeHeaders.add("Groups");
        if (includeStatus) activeHeaders.add("Status");
        if (includeDirectory) activeHeaders.add("Directory");
        if (includeLastLoginDate) activeHeaders.add("LastLoginDate");

        // FileWriter creates or truncates the file, and CSVPrinter writes the header row as soon
        // as it is built, so an empty user list still yields a header-only file.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(exportFile));
             CSVPrinter printer = new CSVPrinter(writer, CSVFormat.DEFAULT.withHeader(activeHeaders.toArray(new String[0])))) {

            // Pool size equals the processor count, so on 8 cores up to 8 rows are built at once.
            ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
            List<Future<Void>> futures = new ArrayList<>();

            for (UserTemplate user : users) {
                if (user == null) {
                    LOGGER.warn("Encountered null user object. Skipping.");
                    continue; // Skip null user object
                }
                // Returning null makes this a Callable<Void>, so its Future can be awaited below.
                futures.add(executor.submit(() -> {
                    try {
                        List<Object> record = new ArrayList<>();

                        // Collect user information
                        if (includeUsername) record.add(user.getName());
                        if (includeEmail) record.add(user.getEmailAddress());
                        if (includeFullName) record.add(user.getDisplayName());
                        if (includeGroups) {
                            List<String> userGroups = usersAndGroup.get(user.getName());
                            // Groups become one cell such as [dev,ops]; CSVPrinter quotes it
                            // because it contains a comma.
                            String groupsInfo = "[" + String.join(",", userGroups) + "]";
                            record.add(groupsInfo);
                        }
                        if (includeStatus) {
                            record.add(user.isActive() ? "Active" : "Inactive");
                        }
                        if (includeDirectory) {
                            String dirName = directoryManager.findDirectoryById(user.getDirectoryId()).getName();
                            record.add(dirName);
                        }
                        if (includeLastLoginDate) {
                            // A null date means no recorded login and is written as the text
                            // "Never Logged In".
                            Date lastLoginDate = CommonUserUtils.getLastLoginDate(user.getName(), user.getDirectoryId());
                            record.add(lastLoginDate != null ? lastLoginDate : "Never Logged In");
                        }

                        // Printer is shared between worker threads
                        synchronized (printer) {
                            printer.printRecord(record.toArray());
                        }
                    } catch (Exception e) {
                        // A failure drops only this user's row; the other tasks keep running.
                        LOGGER.error("Error occurred while exporting user: " + user.getName(), e);
                    }
                    return null;
                }));
            }

            // Wait for all tasks to complete even if some fail
            for (Future<Void> future : futures) {
                try {
                    // The futures are awaited one after another, each for up to 300 seconds, so
                    // the total wait can exceed five minutes.
                    future.get(300, TimeUnit.SECONDS); // Wait max 5 minutes per user
                } catch (Exception e) {
                    LOGGER.warn("Task timeout or failure", e);
                    // Proceed to next task
                }
            }

            // shutdown() stops new submissions but does not wait for or interrupt running tasks.
            executor.shutdown();

            // If some users couldn't be added due to error, they are already skipped but rest are fine
            LOGGER.debug("All users processed, flushing and closing printer.");
            // Rows must reach the file before the marker appears, because the writer is closed
            // only after this block.
            printer.flush();

            File doneMarker = new File(exportFile.getAbsolutePath() + ".done");
            // The marker is created only on this success path, so after a failure the servlet
            // keeps reporting the export as not ready.
            doneMarker.createNewFile();

            // Audit logs
            userManagementPluginHandler.storeAuditLogs(username, InetAddress.getLocalHost().getHostAddress(),
                    "Exported Users", "Users are Successfully Exported.", "Success");

            LOGGER.debug("Users CSV exported successfully.");

        } catch (Exception e) {
            // Any failure above, including marker creation or the host lookup, ends up here and is
            // recorded as an error audit entry.
            LOGGER.error("Exception in MoAjaxExportUser.run()", e);
            try {
                userManagementPluginHandler.storeAuditLogs(username, InetAddress.getLocalHost().getHostAddress(),
                        "Exported Users", "Error Occurred during exporting users.", "Error");
            } catch (UnknownHostException ex) {
                // A failed local address lookup is rethrown unchecked and escapes run.
                throw new RuntimeException(ex);
            }
        }
    }
}
