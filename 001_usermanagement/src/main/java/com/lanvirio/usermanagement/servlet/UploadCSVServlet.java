/*
 * Runs a CSV import of users or groups into the directory manager as a background job, then
 * reports its progress on request. A POST copies the uploaded file to a temp file, registers an
 * ImportJob in a shared map under a random id, submits the import to a small thread pool and
 * redirects to the calling page with that id. A GET with the same id returns the job's counters as
 * JSON while the worker thread keeps updating them. The import reads the header to map named
 * columns to positions, then handles each row on its own: it creates groups, or it resolves a
 * directory and creates or updates a user and their group memberships, under a trial-license cap
 * on imported users.
 */
package com.lanvirio.usermanagement.servlet;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.lanvirio.usermanagement.dto.ImportJob;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginHandler;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;
import com.opencsv.CSVReader;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.ServletActionContext;
import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;
import org.apache.struts2.dispatcher.multipart.UploadedFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"Duplicates"})
public class UploadCSVServlet extends HttpServlet {

    private static final Logger LOGGER = LoggerFactory.getLogger(UploadCSVServlet.class);
    private Integer totalUpdations = 0;
    private Integer totalCreations = 0;

    private DirectoryManager directoryManager;
    private UserManagementPluginHandler userManagementPluginHandler;
    private UserManager userManager;
    private CrowdService crowdService;
    private UserManagementPluginSettings settings;

    // Rows are walked in slices of this many. Each slice still runs one row at a time on the same
    // thread, so the size only changes how the list is split.
    private static final int BATCH_SIZE = 1000;
    private static final int NUM_THREADS = 10;

    volatile boolean stopProcessing = false;

    // For async import
    private static final Map<String, ImportJob> jobs = new ConcurrentHashMap<>();
    // The map and pool are static, so every instance shares them: a job id from one POST can be
    // polled through any instance. With four threads, at most four imports run at once and later
    // submissions wait in the pool's queue.
    private static final ExecutorService importExecutor = Executors.newFixedThreadPool(4); // Use a dedicated pool for imports

    // The collaborators are passed in and stored as they are. The import, the status lookup and
    // the group helpers all go through these fields.
    public UploadCSVServlet(DirectoryManager directoryManager, UserManagementPluginHandler userManagementPluginHandler,
                            UserManager userManager, CrowdService crowdService, UserManagementPluginSettings settings) {
        this.directoryManager = directoryManager;
        this.userManagementPluginHandler = userManagementPluginHandler;
        this.userManager = userManager;
        this.crowdService = crowdService;
        this.settings = settings;
    }

    // Takes the upload from the Struts action context, not from the request parameter. It answers
    // with a redirect as soon as the job is queued, so the import's own results can only be read
    // later through doGet.
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        HttpServletRequest req = ServletActionContext.getRequest();
        // The flag picks the mode for the whole file: true treats every row as a group name only,
        // while false or a missing value runs the user import.
        boolean groupsCsvUpload = Boolean.parseBoolean(req.getParameter("groupsCsvUpload"));
        // The name is read here on the request thread and passed to the task, which uses it for
        // every audit entry. Anonymous requests are logged as "system".
        final String username = userManager.getRemoteUser() != null ? userManager.getRemoteUser().getUsername() : "system";

        MultiPartRequestWrapper wrapper = (MultiPartRequestWrapper) ServletActionContext.getRequest();
        // Only the first file in the multipart field "csvFile" is used. The wrapper cast assumes
        // the request reached this point as a Struts multipart request.
        UploadedFile uploadedFile = wrapper.getFiles("csvFile")[0];
        File file = (File) uploadedFile.getContent();

        // A missing file content ends the request with 400 before any temp file or job is created.
        if (file == null) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write("No file uploaded");
            return;
        }

        // --- Copy uploaded file to a safe temp location ---
        File safeTempFile = File.createTempFile("safe-uploaded-", ".csv");
        // The background task works only on this copy, and its finally block deletes it. The
        // import therefore reads its own file after the response has been sent.
        try (FileInputStream in = new FileInputStream(file);
             FileOutputStream out = new FileOutputStream(safeTempFile)) {
            byte[] buffer = new byte[8192];
            int len;
            // The loop copies 8 KB at a time until read returns -1 at end of stream. It writes
            // only the len bytes actually read, so the last, partial chunk is copied exactly.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        }

        // --- Prepare job and start async import ---
        final String jobId = UUID.randomUUID().toString();
        final ImportJob job = new ImportJob(jobId);
        // The job goes into the map before the task starts, so a status poll that arrives right
        // after the redirect already finds it with its initial state.
        jobs.put(jobId, job);

        // Any exception that escapes processCsvImport, such as the UnknownHostException it
        // declares, marks the job FAILED. The temp file is removed whether the import succeeds or
        // fails.
        importExecutor.submit(() -> {
            try {
                processCsvImport(safeTempFile, job, groupsCsvUpload, username);
            } catch (Exception e) {
                LOGGER.error("Error processing CSV import", e);
                job.status = "FAILED";
            } finally {
                if (safeTempFile.exists()) {
                    safeTempFile.delete();
                }
            }
        });

        // --- Redirect back to the originating page with an import-started flag and the job id for the status ---
        if (groupsCsvUpload) {
            // The job id travels in the redirect URL, so the page can poll doGet for this job.
            // Group uploads return to the group management page and user uploads to the
            // import/export page.
            response.sendRedirect(settings.getBaseUrl() + "/plugins/servlet/usermanagement/groupmanagement?importStarted=true&jobId=" + jobId);
        } else {
            response.sendRedirect(settings.getBaseUrl() + "/plugins/servlet/usermanagement/importexport?importStarted=true&jobId=" + jobId);
        }
    }

    // Reads the job's fields while the worker thread may still be writing them, so each response
    // is a snapshot that can lag one row behind. A missing or unknown jobId gets a plain-text 404
    // instead of JSON.
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String jobId = request.getParameter("jobId");
        if (jobId != null && jobs.containsKey(jobId)) {
            ImportJob job = jobs.get(jobId);
            response.setContentType("application/json");
            // Counts are written as JSON numbers. The errors value is written from the list's own
            // toString form, not built element by element.
            response.getWriter().write(String.format(
                "{\"status\":\"%s\",\"totalRows\":%d,\"processedRows\":%d,\"successCount\":%d,\"errorCount\":%d,\"errors\":%s}",
                job.status, job.totalRows, job.processedRows, job.successCount, job.errorCount, job.errorMessages.toString()
            ));
        } else {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            response.getWriter().write("Job not found");
        }
    }
    
    // Does the whole import on a worker thread and writes progress into the job as it goes. Audit
    // entries record the start-up trial refusal, a trial stop, each group created while assigning
    // user groups, the final result and any fatal failure. Anything thrown inside the main try,
    // such as a read or parse error, ends in the catch at the bottom, which sets the job to FAILED
    // and writes an Error audit entry.
    private void processCsvImport(File file, ImportJob job, boolean groupsCsvUpload, String username) throws UnknownHostException {
        // The local host's address is looked up once and stamped on the audit entries. If the
        // lookup fails, the exception leaves this method before the try, and the submitting task
        // marks the job FAILED.
        InetAddress ip = InetAddress.getLocalHost();
        String importType = groupsCsvUpload ? "Groups" : "Users";
        LOGGER.info("Starting {} CSV import, groupsCsvUpload={}", importType, groupsCsvUpload);
        // FileReader decodes the file with the platform's default charset. try-with-resources
        // closes the reader on every path, including the early trial return.
        try (CSVReader csvReader = new CSVReader(new FileReader(file))) {
            // --- Early trial check for user imports (not group imports) ---
            if (StringUtils.equalsIgnoreCase(settings.getLicenseType(), "TRIAL") && !groupsCsvUpload) {
                // The count is read from persisted settings, so it adds up across imports. A trial
                // site that has already reached 10 refuses the whole file before the header is
                // read. Group imports skip this check and are never capped.
                int currentImportedCount = settings.getUserImportedCount();
                if (currentImportedCount >= 10) {
                    LOGGER.warn("Trial import limit already reached: " + currentImportedCount + "/10 imported users");
                    job.status = "FAILED";
                    job.errorMessages.add("Trial limit reached (" + currentImportedCount + "/10 imported users). No further user imports allowed.");
                    userManagementPluginHandler.storeAuditLogs(username, ip.getHostAddress(), importType + " CSV Import", importType + " CSV import failed - trial import limit reached (" + currentImportedCount + "/10)", "Error");
                    return;
                } else {
                    LOGGER.info("Trial license user import check passed: {} imported users, {} import slots remaining", currentImportedCount, 10 - currentImportedCount);
                }
            }
            
            // Read header
            int UserNameIndex = 10;
            // 10 is the value meaning "column not in the header". Every later read compares each
            // index against 10 and, on a match, falls back to an empty string (or to the username
            // for FullName).
            int UserEmailIndex = 10;
            int FullNameIndex = 10;
            int GroupsIndex = 10;
            int StatusIndex = 10;
            int DirectoryIndex = 10;
            String[] nextLine;
            // Only the first record is treated as a header. A file with no records leaves all
            // indexes at 10, and readAll then returns an empty list, so the job completes with
            // zero rows.
            if ((nextLine = csvReader.readNext()) != null) {
                LOGGER.info("CSV Headers: {}", Arrays.toString(nextLine));
                for (int i = 0; i < nextLine.length; i++) {
                    // The switch matches exact strings, so only the capitalised and all-lowercase
                    // spellings shown count. "EMAIL" or " Email" leaves the column unmapped, and a
                    // repeated header name keeps its last position.
                    switch (nextLine[i]) {
                        case "Username":
                        case "username":
                            UserNameIndex = i;
                            break;
                        case "Email":
                        case "email":
                            UserEmailIndex = i;
                            break;
                        case "FullName":
                        case "fullname":
                            FullNameIndex = i;
                            break;
                        case "Groups":
                        case "groups":
                            GroupsIndex = i;
                            LOGGER.info("Found Groups column at index {}", i);
                            break;
                        case "Status":
                        case "status":
                            StatusIndex = i;
                            break;
                        case "Directory":
                        case "directory":
                            DirectoryIndex = i;
                            break;
                    }
                }
            }
            // Read all lines
            List<String[]> rowsData = csvReader.readAll();
            // totalRows counts data rows after the header, so a poll can show processedRows out of
            // totalRows.
            job.totalRows = rowsData.size();

            boolean trialLimitReached = false;
            // The outer loop stops starting new slices once the trial flag is set. For example,
            // 2500 rows become slices [0,1000), [1000,2000) and [2000,2500).
            for (int i = 0; i < rowsData.size() && !trialLimitReached; i += BATCH_SIZE) {
                int end = Math.min(i + BATCH_SIZE, rowsData.size());
                // subList is a view over rowsData, not a copy, so the rows are not duplicated per
                // slice.
                List<String[]> batch = rowsData.subList(i, end);
                for (String[] row : batch) {
                    StringBuilder logBuffer = new StringBuilder();
                    // This read sits outside the row's try, so a row too short for the username
                    // column throws out of both loops. That ends the import in the fatal catch,
                    // while shorter fields read inside the try only fail their own row.
                    String UserName = UserNameIndex != 10 ? row[UserNameIndex].trim() : "";
                    try {
                        // Handle Groups column
                        String Groups = GroupsIndex != 10 ? row[GroupsIndex].trim() : "";
                        
                        // If this is a groups CSV upload, we only need to process the group name column
                        if (groupsCsvUpload) {
                            LOGGER.info("Processing group row {}: {}", (job.processedRows + 1), Groups);
                            // An empty group cell counts as an error but still as processed: the
                            // continue runs the finally below, which increments processedRows.
                            if (Groups.isEmpty()) {
                                LOGGER.warn("Empty group name at row {}", (job.processedRows + 1));
                                job.errorCount++;
                                job.errorMessages.add("Missing group name at row " + (job.processedRows + 1));
                                continue;
                            }

                            List<Directory> allDirectories = directoryManager.findAllDirectories();
                            // Group-only imports always target the first directory the manager
                            // returns. An empty directory list throws here and the row is counted
                            // in the catch-all error handler.
                            Directory targetDirectory = allDirectories.get(0); // always pick the first directory
                            Long actualUserDirectoryId = targetDirectory.getId();
                            // Strip surrounding brackets from the group name
                            String groupName = Groups.trim();
                            // One pair of surrounding brackets is removed, so "[devs]" creates
                            // "devs". A name that is only "[]" becomes empty and is skipped
                            // without counting as an error.
                            if (groupName.startsWith("[") && groupName.endsWith("]")) {
                                groupName = groupName.substring(1, groupName.length() - 1);
                            }
                            if (!groupName.isEmpty()) {
                                try {
                                    // First check if group exists
                                    directoryManager.findGroupByName(actualUserDirectoryId, groupName);
                                    // Finding an existing group is neither a success nor an error
                                    // here; the row just counts as processed.
                                    LOGGER.info("Group '{}' already exists", groupName);
                                } catch (GroupNotFoundException e) {
                                    // Group doesn't exist, create it
                                    try {
                                        LOGGER.info("Creating group: {}", groupName);
                                        GroupTemplate groupTemplate = new GroupTemplate(groupName, actualUserDirectoryId);
                                        // successCount goes up only when a group is actually
                                        // created. A failed creation adds the row number and
                                        // exception message to the error list.
                                        directoryManager.addGroup(actualUserDirectoryId, groupTemplate);
                                        job.successCount++;
                                        LOGGER.info("Successfully created group: {}", groupName);
                                    } catch (Exception createEx) {
                                        LOGGER.error("Failed to create group '{}': {}", groupName, createEx.getMessage());
                                        job.errorCount++;
                                        job.errorMessages.add("Error creating group at row " + (job.processedRows + 1) + ": " + createEx.getMessage());
                                    }
                                } catch (Exception findEx) {
                                    // Handle any other exceptions when finding the group
                                    job.errorCount++;
                                    // Any lookup failure other than "not found" also counts as an
                                    // error, and no creation is attempted.
                                    job.errorMessages.add("Error checking group at row " + (job.processedRows + 1) + ": " + findEx.getMessage());
                                }
                            }
                            // Group rows always stop here, so the user logic below runs only for
                            // user imports.
                            continue;
                        }
                        
                        // For regular user import
                        logBuffer.append("\n[Row ").append(job.processedRows + 1).append(": ").append(UserName).append("]");
                        // logBuffer keeps a per-row trace of what happened. Unlike the job's error
                        // list, it is never added to the job or the response.
                        String UserEmail = UserEmailIndex != 10 ? row[UserEmailIndex].trim() : "";
                        // Without a FullName column, the username also becomes the display name,
                        // so a later update can overwrite an existing display name with the
                        // username.
                        String FullName = FullNameIndex != 10 ? row[FullNameIndex].trim() : UserName;
                        String Status = StatusIndex != 10 ? row[StatusIndex].trim() : "";
                        String directoryName = DirectoryIndex != 10 ? row[DirectoryIndex].trim() : "";
                        // Skip empty rows (except for group CSV where username/email may be empty)
                        if (!groupsCsvUpload && (UserName.isEmpty() || UserEmail.isEmpty())) {
                            job.errorCount++;
                            job.errorMessages.add("Missing username/email at row " + (job.processedRows + 1));
                            continue;
                        }
                        // Always resolve directory name to ID
                        Long Directory_ID = null;
                        Directory UserDirectory = null;
                        // A row's directory name is looked up by exact name. When the lookup
                        // fails, the import picks a substitute directory instead of failing the
                        // row.
                        if (!directoryName.isEmpty()) {
                            try {
                                UserDirectory = directoryManager.findDirectoryByName(directoryName);
                                Directory_ID = UserDirectory.getId();
                            } catch (DirectoryNotFoundException e) {
                                // The substitute is the first directory that allows CREATE_USER,
                                // or else the first directory of all. The note goes into
                                // errorMessages but errorCount is not raised, so this row can
                                // still count as a success.
                                List<Directory> allDirectories = directoryManager.findAllDirectories();
                                Directory writableDir = null;
                                for (Directory dir : allDirectories) {
                                    if (dir.getAllowedOperations().contains(OperationType.CREATE_USER)) {
                                        writableDir = dir;
                                        break;
                                    }
                                }
                                UserDirectory = (writableDir != null) ? writableDir : allDirectories.get(0);
                                Directory_ID = UserDirectory.getId();
                                logBuffer.append("\nDirectory '").append(directoryName).append("' not found, using: ").append(UserDirectory.getName());
                                job.errorMessages.add("Directory '" + directoryName + "' not found for row " + (job.processedRows + 1) + ", using: " + UserDirectory.getName());
                            }
                        } else {
                            // Rows without a directory name start with the first directory the
                            // manager returns.
                            UserDirectory = directoryManager.findAllDirectories().get(0);
                            Directory_ID = UserDirectory.getId();
                        }

                        User user = null;
                        boolean isUserPresent = false;
                        // actualUserDirectoryId and UserDirectory follow where the user really
                        // lives. All later updates and group changes use these, not the directory
                        // first chosen.
                        Long actualUserDirectoryId = Directory_ID; // This will be the directory where the user is actually found
                        try {
                            // The first lookup uses only the chosen directory. A failure here
                            // leads to searching all directories, but only when the row named no
                            // directory.
                            user = directoryManager.findUserByName(Directory_ID, UserName);
                            isUserPresent = true;
                            logBuffer.append("\nUser exists: ").append(UserName);
                        } catch (UserNotFoundException | DirectoryNotFoundException | OperationFailedException e) {
                            // If no directory was specified for the row, search all directories
                            if (DirectoryIndex == 10 || directoryName.isEmpty()) {
                                // Directories are tried in the manager's order and the first hit
                                // wins. For example, a user in the third directory is updated
                                // there, even though the first directory was the starting guess.
                                try {
                                    List<Directory> allDirectories = directoryManager.findAllDirectories();
                                    for (Directory dir : allDirectories) {
                                        try {
                                            user = directoryManager.findUserByName(dir.getId(), UserName);
                                            isUserPresent = true;
                                            actualUserDirectoryId = dir.getId(); // Store the directory where user is actually found
                                            // Update the UserDirectory variable to the directory where the user is found
                                            UserDirectory = dir;
                                            logBuffer.append("\nUser found in: ").append(dir.getName());
                                            break;
                                        } catch (UserNotFoundException | DirectoryNotFoundException | OperationFailedException e1) {
                                            // Continue searching in other directories
                                            continue;
                                        }
                                    }
                                } catch (Exception searchEx) {
                                    logBuffer.append("\nError searching directories: ").append(searchEx.getMessage());
                                }
                            }
                            // If a named directory does not hold the user, no other directory is
                            // searched, and a new user is created in the named or substitute
                            // directory.
                            if (!isUserPresent) {
                                logBuffer.append("\nWill create new user: ").append(UserName);
                            }
                        }

                        // Handle Groups column
                        List<String> groupList = new ArrayList<>();
                        // Group cells are split on commas after ",+\\s+" squeezes each run of
                        // commas followed by whitespace into one comma. For example, "[admins,
                        // devs,,qa]" becomes "[admins", "devs", "", "qa]".
                        if (!Groups.isEmpty()) {
                            // Split by comma and clean up each group name
                            groupList = Arrays.asList(Groups.replaceAll(",+\\s+", ",").split(","));
                            // Remove any extra brackets
                            if (!groupList.isEmpty()) {
                                // Only the first item's leading bracket and the last item's
                                // trailing bracket are removed, so the example above ends as
                                // "admins", "devs", "", "qa". The empty entry is skipped later.
                                String first = groupList.get(0);
                                if (first.startsWith("[")) {
                                    // Arrays.asList gives a fixed-size list backed by the array,
                                    // so set works here while add or remove would throw.
                                    groupList.set(0, first.substring(1));
                                }
                                String last = groupList.get(groupList.size() - 1);
                                if (last.endsWith("]")) {
                                    groupList.set(groupList.size() - 1, last.substring(0, last.length() - 1));
                                }
                            }
                        }

                        // Update user properties
                        if (isUserPresent) {
                            // Update existing user
                            try {
                                // The template starts as a copy of the existing user, and only
                                // fields that differ are changed. Display name and email are
                                // compared ignoring case, so a change of case alone is not
                                // written.
                                UserTemplate userTemplate = new UserTemplate(user);
                                boolean isChanged = false;
                                if (!StringUtils.equalsIgnoreCase(user.getDisplayName(), FullName)) {
                                    userTemplate.setDisplayName(FullName);
                                    isChanged = true;
                                }
                                if (!StringUtils.equalsIgnoreCase(user.getEmailAddress(), UserEmail)) {
                                    userTemplate.setEmailAddress(UserEmail);
                                    isChanged = true;
                                }
                                // Without a status the user keeps its current state
                                boolean shouldBeActive = Status.isEmpty() ? user.isActive() : Status.equalsIgnoreCase("Active") || Status.equalsIgnoreCase("true");
                                // An empty Status keeps the current state. "Active" or "true" in
                                // any case means active, and any other value, such as "Inactive"
                                // or "false", deactivates the user.
                                if (user.isActive() != shouldBeActive) {
                                    userTemplate.setActive(shouldBeActive);
                                    isChanged = true;
                                }
                                // Check that the directory where the user is actually found allows updates
                                if (!UserDirectory.getAllowedOperations().contains(OperationType.UPDATE_USER)) {
                                    // The writable check comes after the comparison but before any
                                    // write. A directory without UPDATE_USER skips the row, and
                                    // its group memberships, as an error.
                                    logBuffer.append("\nDirectory not writable, skipping user.");
                                    job.errorCount++;
                                    job.errorMessages.add("Directory not writable at row " + (job.processedRows + 1));
                                    // This continue, like the others in the row, still runs the
                                    // finally, so the row is counted as processed.
                                    continue;
                                }
                                if (isChanged) {
                                    // Use the actual directory where user is found for updating
                                    directoryManager.updateUser(actualUserDirectoryId, userTemplate);
                                    // Only a real change counts as a success. An unchanged user
                                    // adds to neither success nor error, but can still gain group
                                    // memberships below.
                                    job.successCount++;
                                    logBuffer.append("\nUpdated user: ").append(UserName);
                                    // Increment import count for trial licenses when user is actually updated
                                    if (StringUtils.equalsIgnoreCase(settings.getLicenseType(), "TRIAL")) {
                                        // On trial sites, an update with changes uses up an import
                                        // slot just like a creation. The count is read and written
                                        // back through settings, one user at a time.
                                        settings.setUserImportedCount(settings.getUserImportedCount() + 1);
                                    }
                                } else {
                                    logBuffer.append("\nNo changes needed for user: ").append(UserName);
                                }
                            } catch (Exception e) {
                                logBuffer.append("\nFailed to update user: ").append(e.getMessage());
                                job.errorCount++;
                                job.errorMessages.add("Error updating user at row " + (job.processedRows + 1) + ": " + e.getMessage());
                                continue; // Process next user
                            }
                        } else {
                            // Create new user
                            try {
                                // New users go into the directory resolved above, which is the
                                // named directory or its substitute, or else the first directory.
                                UserTemplate newUser = new UserTemplate(UserName, Directory_ID);
                                newUser.setDisplayName(FullName);
                                newUser.setEmailAddress(UserEmail);
                                // Without a status the new user is created active
                                boolean shouldBeActive = Status.isEmpty() || Status.equalsIgnoreCase("Active") || Status.equalsIgnoreCase("true");
                                // An empty Status creates the user active. "Active" or "true" in
                                // any case also means active, and any other value creates the user
                                // inactive.
                                newUser.setActive(shouldBeActive);
                                // The user is created with PasswordCredential.NONE, so the import
                                // sets no password.
                                directoryManager.addUser(Directory_ID, newUser, PasswordCredential.NONE);
                                job.successCount++;
                                // The user is read back after creation. If this lookup throws, the
                                // row is also counted as an error even though the user and its
                                // success count already exist.
                                user = directoryManager.findUserByName(Directory_ID, UserName);
                                actualUserDirectoryId = Directory_ID; // For new users, use the Directory_ID
                                logBuffer.append("\nCreated user: ").append(UserName);
                                // Increment import count for trial licenses when user is actually created
                                if (StringUtils.equalsIgnoreCase(settings.getLicenseType(), "TRIAL")) {
                                    settings.setUserImportedCount(settings.getUserImportedCount() + 1);
                                }
                            } catch (Exception e) {
                                logBuffer.append("\nFailed to create user: ").append(e.getMessage());
                                job.errorCount++;
                                job.errorMessages.add("Error creating user at row " + (job.processedRows + 1) + ": " + e.getMessage());
                                continue; // Process next user
                            }
                        }

                        // Handle Groups - ensure membership in all specified groups
                        for (String groupName : groupList) {
                            // Empty entries from split, such as one from ",,", are skipped without
                            // counting as errors.
                            if (groupName.isEmpty()) continue;
                            try {
                                try {
                                    // Groups are looked up and created in the directory where the
                                    // user lives, so the same name can give a separate group in
                                    // each directory.
                                    directoryManager.findGroupByName(actualUserDirectoryId, groupName);
                                } catch (GroupNotFoundException e) {
                                    GroupTemplate groupTemplate = new GroupTemplate(groupName, actualUserDirectoryId);
                                    directoryManager.addGroup(actualUserDirectoryId, groupTemplate);
                                    // Each group created during a user import writes its own audit
                                    // entry, separate from the import's final entry.
                                    userManagementPluginHandler.storeAuditLogs(username, InetAddress.getLocalHost().getHostAddress(), "Groups Created", "Created group by uploading csv file :" + groupName, "Successful");
                                } catch (Exception e) {
                                    // A lookup failure other than "not found" is only logged. The
                                    // membership add below is still attempted and can fail on its
                                    // own.
                                    LOGGER.warn("Failed to check/create group '{}': {}", groupName, e.getMessage());
                                }
                                // Membership failures count as errors for the row, while its
                                // create or update success has already been counted, so one row
                                // can add to both counters.
                                directoryManager.addUserToGroup(actualUserDirectoryId, UserName, groupName);
                                logBuffer.append("\nAdded to group: ").append(groupName);
                            } catch (Exception e) {
                                logBuffer.append("\nFailed to assign group '").append(groupName).append("': ").append(e.getMessage());
                                job.errorCount++;
                                job.errorMessages.add("Error assigning group at row " + (job.processedRows + 1) + ": " + e.getMessage());
                            }
                        }
                        
                        // Check trial limit after successful user processing
                        if (StringUtils.equalsIgnoreCase(settings.getLicenseType(), "TRIAL") && !groupsCsvUpload) {
                            // The cap is checked after each user row is fully handled, so the
                            // tenth counted user still gets its groups before the import stops.
                            int currentImportedCount = settings.getUserImportedCount();
                            if (currentImportedCount >= 10) {
                                logBuffer.append("\nTrial import limit reached (").append(currentImportedCount).append("/10 imported users), stopping import.");
                                // A trial stop ends the job as COMPLETED, not FAILED. The rows not
                                // reached count as neither processed nor failed.
                                job.status = "COMPLETED";
                                trialLimitReached = true;
                                userManagementPluginHandler.storeAuditLogs(username, ip.getHostAddress(), importType + " CSV Import", importType + " CSV import stopped - trial import limit reached (" + currentImportedCount + "/10)", "Error");
                                // This break leaves the row loop directly after the finally runs,
                                // and the outer loop's condition then stops further slices.
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // Catches whatever the row code did not handle itself, such as a row
                        // shorter than a mapped column or an empty directory list, and counts it
                        // as one error.
                        logBuffer.append("\nError processing user: ").append(e.getMessage());
                        job.errorCount++;
                        job.errorMessages.add("Error at row " + (job.processedRows + 1) + ": " + e.getMessage());
                    } finally {
                        // Every row that enters the try is counted exactly once, whether it
                        // succeeded, failed or skipped out with continue.
                        job.processedRows++;
                    }
                    // Break out of the rows loop if trial limit reached
                    if (trialLimitReached) {
                        // This check catches the flag after the finally for any path that set it
                        // without its own break.
                        break;
                    }
                }
            }
            // The status becomes COMPLETED and a Success audit entry is written even when rows
            // failed or the trial cap stopped the run. Per-row failures show only in errorCount
            // and errorMessages.
            job.status = "COMPLETED";
            String successMessage = importType + " CSV import completed successfully";
            LOGGER.info("CSV import completed: {}", successMessage);
            userManagementPluginHandler.storeAuditLogs(username, ip.getHostAddress(), importType + " CSV Import", successMessage, "Success");
        } catch (Exception e) {
            // Any failure that escapes row handling lands here, including read errors, parse
            // errors, and a username column that a row is too short for. The rows counted before
            // the failure keep their totals.
            LOGGER.error("Fatal error in processCsvImport: " + e.getMessage(), e);
            job.status = "FAILED";
            job.errorMessages.add("Fatal error: " + e.getMessage());
            String failureMessage = importType + " CSV import failed";
            userManagementPluginHandler.storeAuditLogs(username, ip.getHostAddress(), importType + " CSV Import", failureMessage, "Error");
        }
    }

    // Returns true only if the user's directory can be found and allows UPDATE_GROUP. A lookup
    // failure is logged and treated as not allowed.
    private boolean canGroupsBeUpdated(User user) {
        Directory directory = null;
        try {
            directory = directoryManager.findDirectoryById(user.getDirectoryId());
        } catch (Exception e) {
            LOGGER.error("Issue in updating groups for user "+user.getName());
            return false;
        }
        return directory != null && directory.getAllowedOperations().contains(OperationType.UPDATE_GROUP);
    }

    // Removes memberships one by one in the user's own directory. The first failure ends the loop
    // and is only logged, so the groups after it stay assigned and nothing is thrown to the
    // caller.
    private void removeUserFromGroups(User user, List<String> groupsToRemove, String ip) throws OperationNotPermittedException {
        try {
            for (String group : groupsToRemove) {
                directoryManager.removeUserFromGroup(user.getDirectoryId(), user.getName(), group);
            }
        } catch (Exception e) {
            LOGGER.error("Error occured while removing groups for user " + user + " error= " + e.getMessage());
        }
    }

    //This function will create missing groups and return the group names to assign.
    private List<String> createAndAssignNewGroupsUser(List<String> groupNames, Long directoryID) throws UnknownHostException {
        // Each non-empty name is trimmed, and the trimmed name is returned whether the group
        // already existed, was created or failed to create. The caller's list can therefore name
        // groups that do not exist.
        List<String> groupsToAssign = new ArrayList<>();
        InetAddress ip = InetAddress.getLocalHost();
        final String username = userManager.getRemoteUser() != null ? userManager.getRemoteUser().getUsername() : "system";
        try {
            for (String groupName : groupNames) {
                if (groupName.length() > 0) {
                    // The finally block decides creation: any exception from the lookup, not only
                    // "not found", leaves groupExist false and leads to an attempt to create the
                    // group.
                    Boolean groupExist = false;
                    try {
                        directoryManager.findGroupByName(directoryID, groupName.trim());
                        groupExist = true;
                    } catch (Exception e) {
                        LOGGER.error(e.getMessage());
                    } finally {
                        if (!groupExist) {
                            try {
                                GroupTemplate groupTemplate = new GroupTemplate(groupName.trim(), directoryID);
                                directoryManager.addGroup(directoryID, groupTemplate);
                                userManagementPluginHandler.storeAuditLogs(username, ip.getHostAddress(), "Group Created", "Created group: " + groupName, "Success");
                            } catch (Exception e) {
                                LOGGER.error(e.getMessage());
                            }
                        }
                    }
                    // The trimmed name is added after any creation attempt, so the result keeps
                    // the caller's order with empty names removed.
                    groupsToAssign.add(groupName.trim());
                }
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
        return groupsToAssign;
    }

    // Empty names are skipped. The first failed add stops the loop and is only logged, so later
    // groups are left unassigned and the caller sees no exception.
    public void addUserToGroups(User user, List<String> groupsToAssign, String ip) throws OperationNotPermittedException {
        try {
            //add to new groups
            for (String group : groupsToAssign) {
                if (group.length() > 0) {
                    directoryManager.addUserToGroup(user.getDirectoryId(), user.getName(), group);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error adding user to groups : " + e.getMessage());
        }
    }

    public Integer getTotalUpdations() {
        return totalUpdations;
    }

    public void setTotalUpdations(Integer totalUpdations) {
        this.totalUpdations = totalUpdations;
    }

    public Integer getTotalCreations() {
        return totalCreations;
    }

    public void setTotalCreations(Integer totalCreations) {
        this.totalCreations = totalCreations;
    }

    // Always sends 200 with a JSON content type. A null result sends only the headers, with no
    // body.
    private void sendSuccessFullResponse(String result, HttpServletResponse resp) throws IOException {
        resp.setContentType("application/json");
        resp.setStatus(HttpServletResponse.SC_OK);
        if (result != null) {
            resp.getOutputStream().write(result.getBytes(StandardCharsets.UTF_8));
            // Closing the output stream ends the response, so nothing more can be written after
            // this call.
            resp.getOutputStream().close();
        }
    }

    // Static shutdown method for this servlet's importExecutor
    public static void shutdownExecutor() {
        // shutdownNow interrupts running imports and drops queued ones. Because the pool is
        // static, every later POST that tries to submit a job is rejected by the executor.
        LOGGER.info("Shutting down importExecutor for UploadCSVServlet.");
        importExecutor.shutdownNow();
    }
}
