/*
 * Bulk-imports directory users, or in groups mode only directory groups, from a CSV file uploaded
 * as a multipart form part. doPost copies the upload to a temporary file, maps the header row to
 * column positions, reads the remaining rows and hands them in batches of 1000 to a pool of ten
 * threads. Each row either updates an existing user's status, name, email and, where the directory
 * permits, group memberships, or creates the user in the named or first directory, then creates
 * any missing groups and adds the user to them. Atomic counters shared by the worker threads feed
 * a trial-licence cap that stops further rows. The result is stored as an upload status in the
 * plugin settings, and the browser is redirected to the page that matches the mode.
 */
package com.lanvirio.usermanagement.common.servlet;

import au.com.bytecode.opencsv.CSVReader;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.sal.api.user.UserManager;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The totals, the mode flag and stopProcessing are instance fields, so the worker threads of an
 * upload share them through this single servlet object.
 */
public class UploadCSVServlet extends HttpServlet {
    private static final Logger LOGGER = LoggerFactory.getLogger(UploadCSVServlet.class);
    /**
     * Written by the worker threads as snapshots of the per-request atomic counters, then read by
     * the final log line and the getters.
     */
    private Integer totalUpdations = 0, totalCreations = 0;
    /**
     * True means only groups are created from the Groups column, and user columns are ignored.
     */
    private Boolean groupsCsvUpload;
    private DirectoryManager directoryManager;
    private UserManager userManager;
    private CrowdService crowdService;
    private UserManagementPluginSettings settings;
    /**
     * Rows handled by one submitted task; with 2500 data rows the tasks cover indexes 0-999,
     * 1000-1999 and 2000-2499.
     */
    private static final int BATCH_SIZE = 1000;
    private static final int NUM_THREADS = 10;
    /**
     * Volatile so that when one worker sets it, the other workers' row loops and the batch
     * submission loop see the change.
     */
    volatile boolean stopProcessing = false;

    /**
     * Package-private constructor that stores the injected directory, user and settings services
     * used by every request.
     */
    UploadCSVServlet(DirectoryManager directoryManager, UserManager userManager, CrowdService crowdService, UserManagementPluginSettings settings) {
        this.directoryManager = directoryManager;
        this.userManager = userManager;
        this.crowdService = crowdService;
        this.settings = settings;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // A new pool is made for each request and shut down once all of its batches have been
        // submitted.
        ExecutorService executor = Executors.newFixedThreadPool(NUM_THREADS);
        // parseBoolean yields true only for "true" in any letter case, so a missing parameter or
        // any other value selects user import.
        groupsCsvUpload = Boolean.parseBoolean(request.getParameter("groupsCsvUpload"));
        if (groupsCsvUpload == null) {
            groupsCsvUpload = false;
        }
        LOGGER.debug("Groups upload by csv: " + groupsCsvUpload);
        try {
            // The part must be named csvFile; it is copied to a temporary file so that CSVReader
            // can read it from disk.
            Part uploadedFile = request.getPart("csvFile");
            File file = File.createTempFile("csv-upload-", ".csv");
            FileUtils.copyInputStreamToFile(uploadedFile.getInputStream(), file);
            if (null == file) {
                LOGGER.error("Uploaded CSV file is null");
            } else {
                // FileReader decodes the file with the platform default charset.
                CSVReader csvReader = new CSVReader(new FileReader(file));
                String[] nextLine;
                // 10 marks a column that is not present in the header
                int UserNameIndex = 10, UserEmailIndex = 10, FullNameIndex = 10, GroupsIndex = 10,
                        StatusIndex = 10, DirectoryIndex = 10;

                // The first record is taken as the header, and only the capitalised or
                // all-lowercase spellings are recognised, so "EMAIL" is ignored. Columns may come
                // in any order, and a repeated name keeps its last position.
                if ((nextLine = csvReader.readNext()) != null) {
                    final int colCount = nextLine.length;
                    for (int i = 0; i < colCount; i++) {
                        switch (nextLine[i].toString()) {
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
                                break;
                            case "Status":
                            case "status":
                                StatusIndex = i;
                                break;
                            case "Directory":
                            case "directory":
                                DirectoryIndex = i;
                                break;
                            default:
                                break;
                        }
                    }
                }
                // readNext already consumed the header, so rowsData holds the data rows only and
                // index 0 is the record after the header.
                List<String[]> rowsData = csvReader.readAll();
                    // Ceiling division: 2500 rows give 2499/1000+1 = 3 batches and 1000 rows give
                    // 1. With no rows, -1/1000 truncates to 0, so one batch is made whose range is
                    // empty.
                    int numBatches = (rowsData.size() - 1) / BATCH_SIZE + 1;
                    // These counters are shared by all tasks of this request; incrementAndGet
                    // keeps concurrent increments from being lost.
                    AtomicInteger updations = new AtomicInteger(0);
                    AtomicInteger creations = new AtomicInteger(0);
                    AtomicInteger failures = new AtomicInteger(0);
                    // The signed-in user is known on the request thread only, not on the executor's threads.
                    final boolean remoteAdmin = userManager.getRemoteUserKey() != null && userManager.isAdmin(userManager.getRemoteUserKey());

                    // Once the trial cap sets stopProcessing, no further batches are submitted.
                    for (int k = 0; k < numBatches && !stopProcessing; k++) {
                        final int batchNum = k;
                        // The lambda can only capture effectively final locals, so the header
                        // positions are copied here.
                        final int finalUserEmailIndex = UserEmailIndex;
                        final int finalUserNameIndex = UserNameIndex;
                        final int finalFullNameIndex = FullNameIndex;
                        final int finalGroupsIndex = GroupsIndex;
                        final int finalStatusIndex = StatusIndex;
                        final int finalDirectoryIndex = DirectoryIndex;

                        // Each task reads its own disjoint index range of rowsData and does not
                        // modify the list.
                        executor.submit(() -> {
                            // For batchNum 2 with 2500 rows, start is 2000 and end is min(3000,
                            // 2500) = 2500.
                            int start = batchNum * BATCH_SIZE;
                            int end = Math.min(start + BATCH_SIZE, rowsData.size());

                                // stopProcessing is rechecked before every row so that tasks
                                // already running halt soon after the cap is reached.
                                for (int j = start; j < end && !stopProcessing; j++) {
                                  // The per-row try means an exception in one row is logged and
                                  // counted in failures while the remaining rows go on.
                                  try {
                                    String[] row = rowsData.get(j);
                                    LOGGER.debug("Uploaded CSV file size = " + row.length);
                                    if (row != null) {
                                        LOGGER.debug("CSV file is not null starting thread");
                                        String UserName = "", UserEmail = "", FullName = "";
                                        String Groups = "", Status = "";
                                        String directoryName = "";

                                            // In groups mode the user fields are skipped and
                                            // UserName stays empty.
                                            if (!groupsCsvUpload) {

                                                // Rows skipped with continue are logged but counted
                                                // neither as failures nor as changes.
                                                if (finalUserNameIndex == 10) {
                                                    LOGGER.error(" Username is empty cant create user  ");
                                                    continue;
                                                }

                                                // The username is trimmed but the email is not. A
                                                // row with fewer cells than a header position throws
                                                // here and is counted as a failure.
                                                UserName = row[finalUserNameIndex].toString().trim();
                                                if (UserName.isEmpty()) {
                                                    LOGGER.error(" Username is empty cant create user  ");
                                                    continue;
                                                }

                                                if (finalUserEmailIndex == 10) {
                                                    LOGGER.error(" Email is empty cant create user  ");
                                                    continue;
                                                }

                                                UserEmail = row[finalUserEmailIndex].toString();
                                                if (UserEmail.isEmpty()) {
                                                    LOGGER.error(" Email is empty cant create user  ");
                                                    continue;
                                                }
                                                // With no FullName column, the display name defaults
                                                // to the username.
                                                if (finalFullNameIndex != 10) {
                                                    FullName = row[finalFullNameIndex].toString();
                                                } else {
                                                    FullName = UserName;
                                                }
                                            }

                                            List<String> defaultGroupList = new ArrayList<>();
                                            if (finalGroupsIndex != 10) {
                                                // The regex turns a run of commas followed by
                                                // whitespace into a single comma, so "a, b,  c"
                                                // becomes "a,b,c". StringUtils.split then drops
                                                // empty tokens.
                                                Groups = row[finalGroupsIndex].toString().replaceAll(",+\\s+", ",");
                                                if (!Groups.isEmpty()) {
                                                    defaultGroupList = Arrays.asList(StringUtils.split(Groups, ","));
                                                } else {
                                                    Groups = "";
                                                    // A single empty name acts as a placeholder; later
                                                    // steps skip zero-length names.
                                                    defaultGroupList = Collections.singletonList("");
                                                }

                                            } else {
                                                Groups = "";
                                                defaultGroupList = Collections.singletonList("");
                                            }


                                            // Strip the enclosing characters around the group list
                                            if (defaultGroupList.size() > 0) {
                                                String str = defaultGroupList.get(0);
                                                if (str.length() > 0) {
                                                    // Example: "[g1, g2]" becomes "[g1,g2]" at the
                                                    // replace step, splits into "[g1" and "g2]", and
                                                    // ends up as "g1" and "g2". For a single entry
                                                    // "[admins]", both cuts hit the same element, giving
                                                    // "admins". The list from Arrays.asList is
                                                    // fixed-size but writable, and the length check
                                                    // keeps the immutable singleton placeholder from
                                                    // being modified.
                                                    str = str.substring(1);
                                                    defaultGroupList.set(0, str);
                                                    str = defaultGroupList.get(defaultGroupList.size() - 1);
                                                    str = str.substring(0, str.length() - 1);
                                                    defaultGroupList.set(defaultGroupList.size() - 1, str);
                                                }
                                            }

                                            //Status and Directory
                                            if (finalStatusIndex != 10) {
                                                // Status is later compared ignoring case; an empty
                                                // value leaves an existing user's state unchanged
                                                // and makes a new user active.
                                                Status = row[finalStatusIndex].toString();
                                            } else {
                                                Status = "";
                                            }
                                            Long Directory_ID = null;
                                            Directory UserDirectory = null;
                                            if (finalDirectoryIndex != 10) {
                                                directoryName = row[finalDirectoryIndex].toString();
                                                if (!directoryName.isEmpty()) {
                                                    try {
                                                        // The name is trimmed before lookup. If it is not
                                                        // found, directoryName is cleared, so a new user
                                                        // goes to the first directory.
                                                        UserDirectory = directoryManager.findDirectoryByName(directoryName.trim());
                                                        Directory_ID = UserDirectory.getId();
                                                    } catch (DirectoryNotFoundException e) {
                                                        LOGGER.error("Directory of user  Doesn't exist", e);
                                                        directoryName = "";
                                                    }
                                                } else {
                                                    directoryName = "";
                                                }
                                            } else {
                                                directoryName = "";
                                            }
                                            InetAddress ip = null;
                                            try {
                                                // A failure here is rethrown and ends up as a
                                                // counted failure for this row.
                                                ip = InetAddress.getLocalHost();
                                            } catch (UnknownHostException e) {
                                                throw new RuntimeException(e);
                                            }

                                            // Same list object as defaultGroupList, not a copy.
                                            List<String> groupsKeepAsItIs = defaultGroupList;
                                            User user = null;
                                            Boolean isUserPresent = Boolean.FALSE;
                                            // With a resolved directory, the user is searched only
                                            // there; any of the caught exceptions leaves
                                            // isUserPresent false, so the row creates the user in
                                            // that directory.
                                            if (!groupsCsvUpload && Directory_ID != null) {
                                                try {
                                                    user = directoryManager.findUserByName(Directory_ID, UserName);
                                                    isUserPresent = Boolean.TRUE;
                                                } catch (UserNotFoundException | DirectoryNotFoundException | OperationFailedException e) {

                                                }
                                            } else if (!groupsCsvUpload && crowdService.getUser(UserName) != null) {
                                                // Without a directory, crowdService finds the user
                                                // in any directory, and the user is then reloaded as
                                                // a model User from the directory it belongs to.
                                                user = directoryManager.findUserByName(crowdService.getUser(UserName).getDirectoryId(), UserName);
                                                isUserPresent = Boolean.TRUE;
                                            }
                                            // In groups mode isUserPresent is always false, so
                                            // control goes to the creation branch, which there
                                            // only creates groups.
                                            if (isUserPresent) {
                                                LOGGER.debug("User " + UserName + " Already Exists. Updating user info.");
                                                LOGGER.debug("user email = " + UserEmail + " full name = " + FullName);
                                                // Existing users are changed only when the uploader
                                                // is an admin; otherwise the row changes nothing and
                                                // counts nothing.
                                                if (remoteAdmin) {
                                                    // The edits below go into this copy and are written
                                                    // back in one updateUser call.
                                                    UserTemplate userTemplate = new UserTemplate(user);
                                                    // "Inactive" or "false" deactivates and "Active" or
                                                    // "true" activates; any other value, including
                                                    // empty, keeps the current state.
                                                    if (user.isActive() && (Status.equalsIgnoreCase("Inactive") || Status.equalsIgnoreCase("false"))) {
                                                        LOGGER.debug("deactivating user from import action :" + user);
                                                        userTemplate.setActive(false);
                                                    }

                                                    if (!user.isActive() && (Status.equalsIgnoreCase("Active") || Status.equalsIgnoreCase("true"))) {
                                                        LOGGER.debug("activating user from import action :" + user);
                                                        userTemplate.setActive(true);
                                                    }
                                                    // Membership is synced only when the user's
                                                    // directory allows UPDATE_GROUP and the CSV has a
                                                    // Groups column.
                                                    if (canGroupsBeUpdated(user)) {
                                                        if (finalGroupsIndex != 10) {
                                                            // Lists every group that has this user as a member,
                                                            // with no result limit.
                                                            MembershipQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group())
                                                                    .parentsOf(EntityDescriptor.user())
                                                                    .withName(UserName)
                                                                    .returningAtMost(Integer.MAX_VALUE);

                                                            Iterable<Group> groups = crowdService.search(query);
                                                            List<String> currentGroups = new ArrayList<>();
                                                            for (Group gp : groups) {
                                                                currentGroups.add(gp.getName());
                                                            }
                                                            LOGGER.debug("Current Groups of the user " + currentGroups);
                                                            List<String> groupsToRemove = new ArrayList<>();
                                                            for (String groupName : currentGroups) {
                                                                // Matching is exact and case-sensitive. Example:
                                                                // current [jira-users, crowd-administrators, devs]
                                                                // with list [devs] removes only jira-users, because
                                                                // any name containing "crowd-administrators" is
                                                                // kept.
                                                                if (!groupsKeepAsItIs.contains(groupName)) {
                                                                    if (!groupName.contains("crowd-administrators")) {
                                                                        groupsToRemove.add(groupName);
                                                                    }
                                                                }
                                                            }
                                                            LOGGER.debug("Groups to Remove from " + UserName + " are :- " + groupsToRemove);
                                                            try {
                                                                // Errors are logged inside removeUserFromGroups, and
                                                                // the first failure skips the remaining removals.
                                                                removeUserFromGroups(user, groupsToRemove, ip.getHostAddress());
                                                            } catch (OperationNotPermittedException e) {
                                                                throw new RuntimeException(e);
                                                            }
                                                            // Creates any missing groups in the user's directory
                                                            // and returns the trimmed non-empty names; the cast
                                                            // relies on that method returning an ArrayList.
                                                            ArrayList<String> groupsToAssign = (ArrayList<String>) createAndAssignNewGroupsUser(groupsKeepAsItIs, userTemplate.getDirectoryId());
                                                            LOGGER.debug("groupsToAssign := " + groupsToAssign);
                                                            try {
                                                                addUserToGroups(user, groupsToAssign);
                                                            } catch (OperationNotPermittedException e) {
                                                                throw new RuntimeException(e);
                                                            }
                                                            // A group sync counts as one update even when no
                                                            // membership actually changed.
                                                            updations.incrementAndGet();
                                                        }
                                                    }
                                                    // This second increment means a single row can add 2
                                                    // to updations.
                                                    if (!user.getDisplayName().equals(FullName) ||
                                                            !user.getEmailAddress().equals(UserEmail)) {
                                                        userTemplate.setEmailAddress(UserEmail);
                                                        userTemplate.setDisplayName(FullName);
                                                        updations.incrementAndGet();
                                                    }
                                                    // Called for every admin-handled existing user, even
                                                    // when no field changed.
                                                    directoryManager.updateUser(userTemplate.getDirectoryId(), userTemplate);
                                                }
                                            } else {
                                                if (directoryName.isEmpty()) {
                                                    // No directory given: fall back to the first directory
                                                    Directory internalDir = directoryManager.findAllDirectories().get(0);
                                                    Directory_ID = internalDir.getId();
                                                }
                                                if (!groupsCsvUpload) {
                                                    LOGGER.debug("User " + UserName + " does Not Exist. Creating User ");

                                                    try {
                                                        // The new user gets no password credential and is
                                                        // active unless Status says "Inactive" or "false".
                                                        UserTemplate newuserTemplate = new UserTemplate(UserName, Directory_ID);
                                                        newuserTemplate.setDisplayName(FullName);
                                                        newuserTemplate.setEmailAddress(UserEmail);
                                                        newuserTemplate.setDirectoryId(Directory_ID);
                                                        if (Status.equalsIgnoreCase("Inactive") || Status.equalsIgnoreCase("false")) {
                                                            newuserTemplate.setActive(Boolean.FALSE);
                                                        } else {
                                                            newuserTemplate.setActive(Boolean.TRUE);
                                                        }
                                                        directoryManager.addUser(Directory_ID, newuserTemplate, PasswordCredential.NONE);
                                                        creations.incrementAndGet();

                                                    } catch (Exception e) {
                                                        // Any creation error becomes an
                                                        // IllegalStateException; the per-row catch counts
                                                        // it, and this row's groups are not processed.
                                                        throw new IllegalStateException("User " + UserName + " could not be created", e);
                                                    }

                                                    try {
                                                        // The saved user is reloaded so that membership
                                                        // calls use its stored name and directory.
                                                        user = directoryManager.findUserByName(Directory_ID, UserName);
                                                    } catch (Exception e) {

                                                    }
                                                }

                                                LOGGER.debug("Creating groups");
                                                LOGGER.debug("Group/s " + defaultGroupList + "    Directory_ID : " + Directory_ID);
                                                // In groups mode this is the row's only effect:
                                                // missing groups are created in the named directory
                                                // or the first one.
                                                ArrayList<String> groupsToAssignToNewUser = (ArrayList<String>) createAndAssignNewGroupsUser(defaultGroupList, Directory_ID);
                                                LOGGER.debug("Should add groups = " + !groupsCsvUpload);
                                                if (!groupsCsvUpload) {
                                                    try {
                                                        addUserToGroups(user, groupsToAssignToNewUser);
                                                    } catch (Exception e) {
                                                        LOGGER.error(e.getMessage());
                                                    }
                                                }
                                            }

                                            // Every task overwrites the shared totals with the
                                            // current atomic values, so they hold the counts
                                            // reached so far across all tasks.
                                            totalCreations = creations.get();
                                            totalUpdations = updations.get();
                                            // Trial cap: for example, 7 creations plus 3 updates
                                            // reach 10, which sets the flag; break ends this task
                                            // and the flag stops the others.
                                            if (StringUtils.equalsIgnoreCase(settings.getLicenseType(), "TRIAL") && (totalCreations + totalUpdations) >= 10) {
                                                LOGGER.debug("license type is: " + settings.getLicenseType() + " total user creation: " + totalCreations + " total updation:" + totalUpdations);
                                                stopProcessing = true;
                                                break;
                                            }
                                    }
                                  } catch (Exception e) {
                                      // The header is file record 1 and rowsData index 0 is record
                                      // 2, hence j + 2.
                                      LOGGER.error("Error occurred while uploading CSV row " + (j + 2), e);
                                      failures.incrementAndGet();
                                  }
                                }
                            LOGGER.debug("license type is: " + settings.getLicenseType() + " total user creation: " + totalCreations + " total updation:" + totalUpdations);
                        });
                    }
                    // shutdown accepts no new tasks but lets submitted ones finish, and
                    // awaitTermination blocks the request thread until all batches are done.
                    executor.shutdown();
                    executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                    // Any failed row turns the whole upload into an error status through the outer
                    // catch.
                    if (failures.get() > 0) {
                        throw new IllegalStateException(failures.get() + " CSV rows could not be uploaded");
                    }

                if (groupsCsvUpload) {
                    LOGGER.debug("Groups Imported Successfully");
                } else {
                    LOGGER.debug("Users Imported Successfully");
                }
                LOGGER.debug("Updations = " + totalUpdations + " Creations = " + totalCreations);
            }
            // The outcome is stored in the plugin settings rather than written to the response.
            settings.setCsvUploadStatus("success");
        } catch ( Exception e) {
            LOGGER.error("Error occurred while Uploading CSV" + e);
            settings.setCsvUploadStatus("error");
        }
        // The redirect target under the base URL depends on the mode: the bulk group page or the
        // import/export page.
        if (groupsCsvUpload) {
            response.sendRedirect(settings.getBaseUrl() + "/console/secure/plugins/crowd-bulkgroupmanagement/bulkgroupmanagement.action");
        } else {
            response.sendRedirect(settings.getBaseUrl() + "/console/secure/plugins/crowd-importexport/importexport.action");
        }

    }

    /**
     * Returns true only when the user's directory can be loaded and lists UPDATE_GROUP among its
     * allowed operations; a lookup error logs and returns false.
     */
    private boolean canGroupsBeUpdated(com.atlassian.crowd.embedded.api.User user) {
        LOGGER.debug("checking if groups of the user can be updated");
        Directory directory = null;
        try {
            directory = directoryManager.findDirectoryById(user.getDirectoryId());
        } catch (Exception e) {
            LOGGER.error("Issue in updating groups for user "+user.getName());
            return false;
        }
        return directory != null && directory.getAllowedOperations().contains(OperationType.UPDATE_GROUP);
    }

    /**
     * The try wraps the whole loop, so the first failed removal is logged and the remaining groups
     * are left as they are; no exception reaches the caller.
     */
    private void removeUserFromGroups(com.atlassian.crowd.embedded.api.User user, List<String> groupsToRemove, String ip) throws OperationNotPermittedException {
        try {
            LOGGER.debug("Removing user from groups");
            for (String group : groupsToRemove) {
                LOGGER.debug("Removing user " + user + " from " + group);
                LOGGER.debug("Removing user [" + user + "] from group [" + group + "]");
                directoryManager.removeUserFromGroup(user.getDirectoryId(), user.getName(), group);
            }
        } catch (Exception e) {
            LOGGER.error("Error occured while removing groups for user " + user + " error= " + e.getMessage());
        }
    }

    /**
     * Makes sure each non-empty named group exists in the given directory and returns the trimmed
     * names, including those whose creation failed.
     */
    private List<String> createAndAssignNewGroupsUser(List<String> groupNames,
                                                      Long directoryID) {
        List<String> groupsToAssign = new ArrayList<>();
        try {
            for (String groupName : groupNames) {

                // Empty names, such as the placeholder entry, are skipped and not returned.
                if (groupName.length() > 0) {
                    Boolean groupExist = Boolean.FALSE;
                    try {
                        // Any exception from the lookup, not only a missing group, is treated as
                        // the group being absent.
                        directoryManager.findGroupByName(directoryID, groupName.trim());
                        groupExist = Boolean.TRUE;
                        LOGGER.debug(groupName + " : this group is already present");
                    } catch (Exception e) {
                        LOGGER.error(e.getMessage());
                    } finally {
                        // Runs after the lookup whether or not it threw; a creation error is only
                        // logged, and the name is still added below so that assignment is
                        // attempted.
                        if (!groupExist) {
                            try {
                                LOGGER.debug("Creating new Group with name : " + groupName);
                                GroupTemplate groupTemplate = new GroupTemplate(groupName.trim(), directoryID);
                                directoryManager.addGroup(directoryID, groupTemplate);
                            } catch (Exception e) {
                                LOGGER.error(e.getMessage());
                            }
                        }
                    }
                    groupsToAssign.add(groupName.trim());
                }
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
        return groupsToAssign;
    }

    /**
     * Adds the user to each non-empty group in the user's own directory. The try wraps the whole
     * loop, so the first failure stops the rest and is only logged.
     */
    public void addUserToGroups(com.atlassian.crowd.embedded.api.User user, List<String> groupsToAssign) throws OperationNotPermittedException {
        LOGGER.debug("Adding user to groups");
        try {
            for (String group : groupsToAssign) {
                if (group.length() > 0) {
                    LOGGER.debug("Adding user " + user.getName() + " to " + group + ";");
                    directoryManager.addUserToGroup(user.getDirectoryId(), user.getName(), group);

                }
            }
        } catch (Exception e) {
            LOGGER.debug("Error adding user to groups");
            e.printStackTrace();
        }
    }

    /**
     * Returns the last snapshot written by a worker thread, or the value given to the setter.
     */
    public Integer getTotalUpdations() {
        return totalUpdations;
    }

    public void setTotalUpdations(Integer totalUpdations) {
        this.totalUpdations = totalUpdations;
    }

    public Integer getTotalCreations() {
        return totalCreations;
    }

    /**
     * Overwritten by the worker threads during the next upload.
     */
    public void setTotalCreations(Integer totalCreations) {
        this.totalCreations = totalCreations;
    }

    /**
     * Sends a JSON body with status 200; a null result leaves the body empty and the output stream
     * open.
     */
    private void sendSuccessFullResponse(String result, HttpServletResponse resp)
            throws IOException {
        resp.setContentType("application/json");
        resp.setStatus(200);
        if (result != null) {
            resp.getOutputStream().write(result.getBytes(StandardCharsets.UTF_8));
            resp.getOutputStream().close();
        }
    }
}
