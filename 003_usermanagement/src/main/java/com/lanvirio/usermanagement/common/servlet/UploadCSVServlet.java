/*
 * Handles a multipart CSV upload that either imports users or, when the groupsCsvUpload parameter
 * is true, only creates the listed groups. doPost reads the header row to find the named columns,
 * then walks each data row. In user mode it updates status, details and memberships of an existing
 * user (only for an admin requester) or creates a new user and assigns groups; in group mode it
 * only makes sure each listed group exists. The private helpers create missing groups and add or
 * remove memberships through the directory manager and the Crowd service. The outcome is stored as
 * an upload status in the plugin settings, and the browser is redirected to the page matching the
 * mode.
 */
package com.lanvirio.usermanagement.common.servlet;

import au.com.bytecode.opencsv.CSVReader;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.sal.api.user.UserManager;
import com.lanvirio.usermanagement.common.UserManagementPluginSettings;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.ServletActionContext;
import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;
import org.apache.struts2.dispatcher.multipart.UploadedFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

public class UploadCSVServlet extends HttpServlet {

    private static final Logger LOGGER = LoggerFactory.getLogger(UploadCSVServlet.class);
    /**
     * Running counts that doPost resets to zero at the start of each import and exposes through
     * the getters; the trial-licence check reads their sum.
     */
    private Integer totalUpdations = 0;
    private Integer totalCreations = 0;
    /**
     * Mode flag set at the start of each doPost and read for the rest of it, including the final
     * redirect; true means a group-only import.
     */
    private  Boolean groupsCsvUpload;
    private DirectoryManager directoryManager;
    private UserManager userManager;
    private CrowdService crowdService;
    private UserManagementPluginSettings settings;

    /**
     * All collaborators come in here; the constructor is package-private, so instances are made
     * only from within this package.
     */
    UploadCSVServlet( DirectoryManager directoryManager,UserManager userManager,CrowdService crowdService,
                      UserManagementPluginSettings settings){
        this.directoryManager = directoryManager;
        this.userManager = userManager;
        this.crowdService = crowdService;
        this.settings = settings;
    }



    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The request comes from the Struts action context rather than the request argument, and
        // the multipart cast below uses this same context request.
        HttpServletRequest req = ServletActionContext.getRequest();
        // parseBoolean yields false for a missing parameter or any value other than true in any
        // letter case.
        groupsCsvUpload=Boolean.parseBoolean(req.getParameter("groupsCsvUpload"));
        LOGGER.debug("Groups upload by csv: " + groupsCsvUpload);
        if(groupsCsvUpload==null)
            groupsCsvUpload=false;

        try {
            // If the context request is not a multipart wrapper, the cast throws and the outer
            // catch records an error status.
            MultiPartRequestWrapper wrapper = (MultiPartRequestWrapper) ServletActionContext.getRequest();
            // Only the first file of the csvFile field is read.
            UploadedFile uploadedFile = wrapper.getFiles("csvFile")[0];
            File file = (File) uploadedFile.getContent();
            if (file == null) {
                LOGGER.error("Uploaded CSV file is null");
            } else {
                CSVReader csvReader = new CSVReader(new FileReader(file));

                // 10 is the not-found marker for every column index; each later check compares
                // against it to decide whether the column was present in the header.
                int UserNameIndex = 10;
                int UserEmailIndex = 10;
                int FullNameIndex = 10;
                int GroupsIndex = 10;
                int StatusIndex = 10;
                int DirectoryIndex = 10;
                String[] nextLine;
                // The first record is treated as the header. Each cell is matched against exactly
                // two spellings, capitalised or all lower case, so a header such as USERNAME
                // leaves its index at 10. If the file is empty, all indices stay 10.
                if ((nextLine = csvReader.readNext()) != null) {
                    int colCount = nextLine.length;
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

                        }
                    }
                }


                // readAll returns the records after the header, so row i here is data row i + 1 of
                // the file.
                List<String[]> rows = csvReader.readAll();
                LOGGER.debug("Uploaded CSV file size = " + rows.size());

                if (rows != null) {
                    LOGGER.debug("CSV file is not null starting thread");

                    String UserName = "";
                    String UserEmail = "";
                    String FullName = "";
                    String Groups = "";
                    String Status = "";
                    String directoryName = "";

                    // Per-request counters; the fields are reset from them so that a new upload
                    // starts counting at zero.
                    int updations = 0;
                    int creations = 0;
                    int failures = 0;
                    totalCreations = creations;
                    totalUpdations = updations;

                    for (int i = 0; i < rows.size(); i++) {
                        // In group mode none of the user columns are read, so UserName, UserEmail
                        // and FullName keep their empty initial values.
                        if (!groupsCsvUpload) {

                            // A row without a username, or a file without a Username column, is
                            // skipped with an error log; it is not counted as a failure.
                            if (UserNameIndex != 10) {
                                // A row shorter than a column index throws
                                // ArrayIndexOutOfBoundsException here or at any later cell read,
                                // which ends the whole import in the outer catch with an error
                                // status.
                                UserName = rows.get(i)[UserNameIndex].toString().trim();

                                if(UserName.isEmpty()) {
                                    LOGGER.error(" Username is empty cant create user  ");
                                    continue;
                                }

                            } else {
                                //Skipped line need to show in audits
                                LOGGER.error(" Username is empty cant create user  ");
                                continue;
                            }

                            // Email is required in the same way, but unlike the username it is not
                            // trimmed, so a value of only spaces passes the empty check.
                            if (UserEmailIndex != 10) {
                                UserEmail = rows.get(i)[UserEmailIndex].toString();

                                if(UserEmail.isEmpty()) {
                                    LOGGER.error(" Email is empty cant create user  ");
                                    continue;
                                }
                            } else {
                                LOGGER.error(" Email is empty cant create user  ");
                                continue;
                            }

                            // Without a FullName column the display name falls back to the trimmed
                            // username.
                            if (FullNameIndex != 10) {
                                FullName = rows.get(i)[FullNameIndex].toString();
                            } else {
                                FullName = UserName;
                            }
                        }
                        List<String> defaultGroupList = new ArrayList<>();
                        if (GroupsIndex != 10) {
                            /* Remove additional whitespaces between commas */
                            Groups = rows.get(i)[GroupsIndex].toString().replaceAll(",+\\s+", ",");
                            if (!Groups.isEmpty()) {
                                defaultGroupList = Arrays.asList(StringUtils.split(Groups, ","));
                            }
                            else
                            {
                                Groups = "";
                                // A one-element list holding the empty string stands for no
                                // groups; later steps skip names of zero length.
                                defaultGroupList = Collections.singletonList("");
                            }
                        }
                        else {
                            Groups = "";
                            defaultGroupList = Collections.singletonList("");
                        }

                        // The first character of the first name and the last character of the last
                        // name are dropped. For a cell "[dev, qa]", splitting gives "[dev" and
                        // "qa]", which become dev and qa. With one name both cuts apply to it, so
                        // "[dev]" becomes dev. The empty placeholder is left alone because its
                        // length is zero.
                        if (defaultGroupList.size() > 0) {
                            String str = defaultGroupList.get(0);
                            if (str.length() > 0) {
                                str = str.substring(1);
                                defaultGroupList.set(0, str);
                                str = defaultGroupList.get(defaultGroupList.size() - 1);
                                str = str.substring(0, str.length() - 1);
                                defaultGroupList.set(defaultGroupList.size() - 1, str);
                            }
                        }

                        // Status stays empty when the column is absent; an empty status leaves an
                        // existing user's active flag unchanged and makes a new user active.
                        if (StatusIndex != 10) {
                            Status = rows.get(i)[StatusIndex].toString();
                        } else {
                            Status = "";
                        }

                        Long Directory_ID = null;
                        Directory UserDirectory = null;
                        // An unknown or blank directory name is reset to empty and Directory_ID
                        // stays null. The lookup below then goes through the Crowd service, and
                        // creation falls back to the first directory.
                        if (DirectoryIndex != 10) {
                            directoryName = rows.get(i)[DirectoryIndex].toString();

                            if(!directoryName.isEmpty())
                            {
                                try {
                                    UserDirectory = directoryManager.findDirectoryByName(directoryName.trim());
                                    Directory_ID = UserDirectory.getId();
                                } catch (DirectoryNotFoundException e) {
                                    LOGGER.error("Directory of user  Doesn't exist", e);
                                    directoryName = "";
                                }
                            }
                            else
                                directoryName = "";
                        }
                        else
                            directoryName = "";


                        // Resolving the local host can throw UnknownHostException, which the outer
                        // catch turns into an error status; its address is passed on to
                        // removeUserFromGroups.
                        InetAddress ip = InetAddress.getLocalHost();
                        List<String> groupsKeepAsItIs = defaultGroupList;
                        Boolean isUserPresent = FALSE;
                        User user = null;
                        // With a resolved directory the user is looked up only there; otherwise
                        // crowdService.getUser searches by name and a null result means absent. In
                        // group mode neither lookup runs, so isUserPresent stays false and the row
                        // goes to the creation branch.
                        if (!groupsCsvUpload && Directory_ID != null) {
                            try {
                                user = directoryManager.findUserByName(Directory_ID, UserName);
                                isUserPresent = TRUE;
                            } catch (UserNotFoundException e) {
                            }
                        } else if (!groupsCsvUpload) {
                            user = crowdService.getUser(UserName);
                            isUserPresent = user != null;
                        }
                        if (isUserPresent) {
                            /*
                             * If the user already exists, update the user information
                             * */
                            LOGGER.debug("User " + UserName + " Already Exists. Updating user info.");
                            LOGGER.debug("user email = " + UserEmail + " full name = " + FullName);
                            // Existing users are changed only when a remote user is logged in and
                            // is an admin; otherwise the row passes without any update or count.
                            if (userManager.getRemoteUserKey() != null && userManager.isAdmin(userManager.getRemoteUserKey())) {
                                UserTemplate userTemplate = new UserTemplate(user);

                                // Inactive/false and Active/true, in any letter case, flip the
                                // flag only when it differs from the current state; any other
                                // status leaves it as it is.
                                if (user.isActive() && (Status.equalsIgnoreCase("Inactive")|| Status.equalsIgnoreCase("false"))) {
                                    LOGGER.debug("deactivating user from import action :" + user);
                                    userTemplate.setActive(FALSE);
                                }
                                if (user.isActive() == FALSE && (Status.equalsIgnoreCase("Active")||Status.equalsIgnoreCase("true"))) {
                                    LOGGER.debug("activating user from import action :" + user);
                                    userTemplate.setActive(TRUE);
                                }
                                // Memberships are synced only when the user's directory permits
                                // UPDATE_GROUP and the file has a Groups column.
                                if (canGroupsBeUpdated(user)) {
                                    if (GroupsIndex != 10) {
                                        MembershipQuery<com.atlassian.crowd.embedded.api.Group> query = QueryBuilder.queryFor(com.atlassian.crowd.embedded.api.Group.class, EntityDescriptor.group()).parentsOf(EntityDescriptor.user()).withName(UserName).returningAtMost(Integer.MAX_VALUE);
                                        Iterable<com.atlassian.crowd.embedded.api.Group> groups = crowdService.search(query);
                                        List<String> currentGroups = new ArrayList<>();
                                        for (com.atlassian.crowd.embedded.api.Group gp : groups) {
                                            currentGroups.add(gp.getName());
                                        }
                                        LOGGER.debug("Current Groups of the user " + currentGroups);
                                        List<String> groupsToRemove = new ArrayList<>();
                                        for (String groupName : currentGroups) {
                                            // A current group whose name contains
                                            // crowd-administrators is never removed, even when the
                                            // row does not list it.
                                            if (!groupsKeepAsItIs.contains(groupName) && !groupName.contains("crowd-administrators")) {
                                                groupsToRemove.add(groupName);
                                            }
                                        }
                                        LOGGER.debug("Groups to Remove from " + UserName + " are :- " + groupsToRemove);
                                        removeUserFromGroups(user, groupsToRemove, ip.getHostAddress());
                                        // Creates any listed group missing from the user's
                                        // directory and returns the trimmed non-empty names. A
                                        // blank Groups cell gives an empty list, so the user keeps
                                        // only the administrator groups spared above.
                                        ArrayList<String> groupsToAssign = (ArrayList) createAndAssignNewGroupsUser(groupsKeepAsItIs, userTemplate.getDirectoryId());
                                        // The two lists are compared by their string forms, so
                                        // order matters: the same groups in a different order
                                        // still trigger the add and count an update. When they
                                        // match, nothing is added or counted.
                                        if (!currentGroups.toString().equals(groupsToAssign.toString())) {
                                            LOGGER.debug("groupsToAssign := " + groupsToAssign);
                                            addUserToGroups(user, groupsToAssign);
                                            ++updations;
                                            totalUpdations = updations;
                                        }
                                    }
                                }
                                // Email and display name are both replaced when either differs;
                                // for a row whose groups also changed, this counts a second
                                // update.
                                if (!user.getDisplayName().equals(FullName) || (!user.getEmailAddress().equals(UserEmail))) {
                                    userTemplate.setEmailAddress(UserEmail);
                                    userTemplate.setDisplayName(FullName);
                                    updations++;
                                    totalUpdations = updations;
                                }
                                // updateUser runs for every existing user handled by an admin,
                                // whether or not a field changed, and writes the active flag set
                                // above.
                                directoryManager.updateUser(userTemplate.getDirectoryId(), userTemplate);
                            }
                        } else {

                            // The first directory from findAllDirectories is the fallback whenever
                            // no usable directory name was given.
                            if (directoryName.isEmpty()) {
                                Directory internalDir = directoryManager.findAllDirectories().get(0);
                                Directory_ID = internalDir.getId();
                            }

                            if (!groupsCsvUpload) {
                                LOGGER.debug("User " + UserName + " does Not Exist. Creating User ");

                                // A failure to create the user is counted and the row skipped, so
                                // no group handling runs for it.
                                try {

                                    UserTemplate newuserTemplate = new UserTemplate(UserName, Directory_ID);
                                    newuserTemplate.setDisplayName(FullName);
                                    newuserTemplate.setEmailAddress(UserEmail);
                                    newuserTemplate.setDirectoryId(Directory_ID);
                                    // Only Inactive or false, in any letter case, make the new
                                    // user inactive; a blank or any other status makes it active.
                                    if(Status.equalsIgnoreCase("Inactive") || Status.equalsIgnoreCase("false"))
                                        newuserTemplate.setActive(FALSE);
                                    else
                                        newuserTemplate.setActive(TRUE);
                                    // PasswordCredential.NONE creates the user without a password.
                                    directoryManager.addUser(Directory_ID, newuserTemplate, PasswordCredential.NONE);

                                    creations++;
                                    totalCreations = creations;
                                } catch (Exception e) {
                                    LOGGER.error("User " + UserName + " could not be created", e);
                                    failures++;
                                    continue;
                                }
                                // The created user is fetched again for the membership step; if
                                // this lookup throws, user stays null and the group add below
                                // fails inside addUserToGroups, which catches it.
                                try {
                                    user = directoryManager.findUserByName(Directory_ID, UserName);
                                } catch (Exception e) {
                                }
                            }
                            LOGGER.debug("Creating groups");
                            LOGGER.debug("Group/s " + defaultGroupList + "    Directory_ID : " + Directory_ID);
                            // Groups are created in the resolved directory in both modes; in group
                            // mode this is the only effect of a row.
                            ArrayList<String> groupsToAssignToNewUser = (ArrayList) createAndAssignNewGroupsUser(defaultGroupList, Directory_ID);
                            if (!groupsCsvUpload) {
                                try {
                                    addUserToGroups(user, groupsToAssignToNewUser);
                                } catch (Exception e) {
                                }
                            }

                        }
                        // Under a TRIAL licence the loop stops once creations plus updates equal
                        // exactly ten; group mode never increments these counts.
                        if (StringUtils.equalsIgnoreCase(settings.getLicenseType(), "TRIAL")) {
                            if (totalCreations + totalUpdations == 10)
                                break;
                        }
                    }
                    // Throwing here hands control to the outer catch, so the status becomes error
                    // even though earlier rows were already imported.
                    if (failures > 0) {
                        throw new IllegalStateException(failures + " users could not be created");
                    }
                }
                if(groupsCsvUpload)
                {
                    LOGGER.debug("Groups Imported Successfully");
                }
                else {
                    LOGGER.debug("Users Imported Successfully");
                }
                LOGGER.debug("Updations = " + totalUpdations + " Creations = " + totalCreations);

            }
            // Reached only when no exception escaped, which includes the case where the upload had
            // no file content.
            settings.setCsvUploadStatus("success");
        } catch (Exception e) {
            LOGGER.error("Error occurred while Uploading CSV" + e);
            settings.setCsvUploadStatus("error");
        }
        // The redirect runs after success and failure alike and points to the page for the current
        // mode.
        if(groupsCsvUpload)
            response.sendRedirect(settings.getBaseUrl()+"/console/secure/plugins/crowd-bulkgroupmanagement/bulkgroupmanagement.action");
        else
            response.sendRedirect(settings.getBaseUrl()+"/console/secure/plugins/crowd-importexport/importexport.action");
    }

    /**
     * Returns false if the directory lookup throws or returns null; otherwise it returns whether
     * the directory allows UPDATE_GROUP.
     */
    private boolean canGroupsBeUpdated(User user) {
        LOGGER.debug("checking if groups of the user can be updated");
        Directory directory = null;
        try {
            directory =directoryManager.findDirectoryById(user.getDirectoryId());
        } catch (Exception e) {
            LOGGER.error("Issue in updating groups for user " + user.getName());
            return false;
        }
        return directory != null && directory.getAllowedOperations().contains(OperationType.UPDATE_GROUP);
    }

    /**
     * Removes the user from each named group in order, looking each group up through the Crowd
     * service; the first failure is logged and stops the remaining removals.
     */
    private void removeUserFromGroups(User user, List<String> groupsToRemove, String ip) throws OperationNotPermittedException {

        try{
            LOGGER.debug("Removing user from groups");
            for (String group : groupsToRemove) {
                LOGGER.debug("Removing user " + user + " from " + group);
                LOGGER.debug("Removing user [" + user +"] from group [" + group+ "]");
                com.atlassian.crowd.embedded.api.Group grp =crowdService.getGroup(group);
                crowdService.removeUserFromGroup(user, grp);
            }
        } catch (Exception e) {
            LOGGER.error("Error occured while removing groups for user " + user);
        }
    }
    /*
     * Creates each group of the list that does not exist yet in the given directory
     * and returns the trimmed names of all non-empty groups, ready to be assigned
     * */
    private List<String> createAndAssignNewGroupsUser(List<String> groupNames, Long directoryID) {

        List<String> groupsToAssign = new ArrayList<>();
        try {
            for (String groupName : groupNames) {
                if (groupName.length() > 0) {
                    Boolean groupExist = FALSE;
                    try {
                        // Lookup and creation both use the trimmed name, so " dev" and "dev" refer
                        // to the same group.
                        directoryManager.findGroupByName(directoryID, groupName.trim());
                        groupExist = TRUE;
                        LOGGER.debug(groupName +" : this group is already present");

                    }
                    catch (Exception e) {
                        // group not found, it is created below
                    }
                    finally {
                        // The finally block creates the group when the lookup threw. If addGroup
                        // throws, the outer catch logs the message and the names collected so far
                        // are returned.
                        if (!groupExist) {
                            LOGGER.debug("Creating new Group with name : " + groupName);
                            GroupTemplate groupTemplate = new GroupTemplate(groupName.trim(), directoryID);
                            directoryManager.addGroup(directoryID, groupTemplate);
                        }
                    }
                    // Existing and newly created groups are both returned, so callers add the user
                    // to every listed group.
                    groupsToAssign.add(groupName.trim());
                }
            }
        }
        catch (Exception e) {
            LOGGER.error(e.getMessage());
        }

        return groupsToAssign;
    }
    /**
     * Adds the user to each non-empty group name in turn; one failure is logged with a stack trace
     * and stops the remaining adds.
     */
    public void addUserToGroups(User user, List<String> groupsToAssign) throws OperationNotPermittedException {
        LOGGER.debug("Adding user to groups");
        try {
            for (String group : groupsToAssign) {
                if (group.length() > 0) {
                    LOGGER.debug("Adding user " + user.getName() + " to " + group + ";");
                    com.atlassian.crowd.embedded.api.Group grp =crowdService.getGroup(group);
                    crowdService.addUserToGroup(user, grp);
                }
            }
        } catch (Exception e) {
            LOGGER.debug("Error adding user to groups");
            e.printStackTrace();
        }
    }

    /**
     * Returns the update count from the most recent doPost on this instance.
     */
    public Integer getTotalUpdations() {

        return totalUpdations;
    }

    public void setTotalUpdations(Integer totalUpdations) {

        this.totalUpdations = totalUpdations;
    }

    /**
     * Returns the creation count from the most recent doPost on this instance.
     */
    public Integer getTotalCreations() {

        return totalCreations;
    }

    public void setTotalCreations(Integer totalCreations) {

        this.totalCreations = totalCreations;
    }

    /**
     * Writes result as a UTF-8 JSON body with status 200; when result is null only the content
     * type and status are set and the stream is left open.
     */
    private void sendSuccessFullResponse(String result, HttpServletResponse resp) throws IOException {
        resp.setContentType("application/json");
        resp.setStatus(200);

        if (result != null) {
            resp.getOutputStream().write(result.getBytes(StandardCharsets.UTF_8));
            resp.getOutputStream().close();
        }
    }

}
