/*
 * Imports users from an uploaded CSV file into Confluence's user directories, creating accounts
 * that are missing and updating those that exist, and prepares the XSRF token and context path for
 * the page. execute checks the license first, then runs handleUploadedCSVFile only when the
 * request carries the upload flag. handleUploadedCSVFile maps header names to column positions,
 * then walks each data row and picks the create or update path by whether the username already
 * exists. The group helpers create missing groups in the internal directory, drop memberships the
 * row no longer lists and add the listed ones. Most changes are written to the plugin's audit log,
 * and the creation and update counters are reset for each upload and exposed to the view.
 */
package com.lanvirio.usermanagement.confluence.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.ContextPathHolder;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InvalidCredentialException;
import com.atlassian.crowd.exception.InvalidUserException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.PermissionException;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.user.UserManager;
import com.atlassian.xwork.FileUploadUtils;
import com.atlassian.xwork.SimpleXsrfTokenGenerator;
import com.atlassian.xwork.XsrfTokenGenerator;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginHandler;
import com.lanvirio.usermanagement.confluence.utility.ConfluenceUserManagementUtility;
import com.opencsv.CSVReader;
import com.opencsv.exceptions.CsvException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.servlet.http.HttpServletRequest;

import lombok.Getter;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action behind the import page; the view reads its getters (license flags, counters, token,
 * context path) after execute has set them.
 */
public class ImportExportAction extends ConfluenceActionSupport{

    private static Logger LOGGER = LoggerFactory.getLogger(ImportExportAction.class);
    @Getter @Setter private ConfluenceUserManagementUtility UserManagementUtility;
    /**
     * True when the utility reports a maximum user count of zero; set on every execute that gets
     * past the license check.
     */
    @Getter @Setter private Boolean maxUsersLicense;

    /**
     * Counts profile and group changes made to existing users in the last upload; one user can add
     * up to two, one for groups and one for profile.
     */
    @Getter @Setter private Integer totalUpdations = 0;
    /**
     * Counts users created in the last upload, including users whose password could not be set
     * afterwards.
     */
    @Getter @Setter private Integer totalCreations = 0;

    //Crowd APIs
    @Getter @Setter private DirectoryManager directoryManager;

    @Getter @Setter private ContextPathHolder contextPathHolder;

    // Confluence APIs
    @Getter @Setter private UserManager userManager;
    @Getter @Setter private UserAccessor userAccessor;
    @Getter @Setter private CrowdDirectoryService crowdDirectoryService;
    @Getter @Setter private CrowdService crowdService;

    /**
     * Overwritten from the request parameter of the same name inside execute, so a value bound
     * earlier does not decide whether an upload is processed.
     */
    @Getter @Setter private Boolean usermanagementuploadSubmitted;
    /**
     * Stays false unless handleUploadedCSVFile returns without throwing.
     */
    @Getter @Setter private Boolean uploadSuccessful = false;

    @Getter @Setter private UserManagementPluginHandler pluginHandler;
    /**
     * Set only when maxUsersLicense is false; otherwise it keeps whatever value it had, null on a
     * fresh action.
     */
    @Getter @Setter private Boolean evaluationLicense;
    /**
     * XSRF token generated from the current request in execute, for the page to send back with its
     * form.
     */
    @Getter @Setter private String atl_token;
    @Getter @Setter private String contextPath;

    /**
     * All collaborators arrive through this constructor; the Lombok setters allow them to be
     * replaced afterwards.
     */
    public ImportExportAction(ConfluenceUserManagementUtility userManagementUtility, DirectoryManager directoryManager, UserAccessor userAccessor, CrowdDirectoryService crowdDirectoryService, CrowdService crowdService, UserManagementPluginHandler pluginHandler, UserManager userManager, ContextPathHolder contextPathHolder) {
        this.UserManagementUtility = userManagementUtility;
        this.directoryManager = directoryManager;
        this.userAccessor = userAccessor;
        this.crowdDirectoryService = crowdDirectoryService;
        this.crowdService = crowdService;
        this.pluginHandler = pluginHandler;
        this.userManager = userManager;
        this.contextPathHolder = contextPathHolder;
    }

    public String execute(){
        LOGGER.debug(" ImportExportAction inside Do execute");
        XsrfTokenGenerator tokenGenerator = new SimpleXsrfTokenGenerator();
        // The token is produced before the license check, so it is available on both the "invalid"
        // and the success result.
        atl_token = tokenGenerator.generateToken(getCurrentRequest());

        HttpServletRequest req = getCurrentRequest();

        if (usermanagementuploadSubmitted == null) {
            usermanagementuploadSubmitted = false;
        }

        // With an invalid license the method returns at once: no upload is processed and the
        // license flags and context path are left unset.
        if (!UserManagementUtility.isLicenseValid()) {
            LOGGER.debug("Invalid License ");
            return "invalid";
        } else {
            // Boolean.valueOf yields true only for the text "true" in any letter case; a missing
            // parameter gives false, so no import runs.
            usermanagementuploadSubmitted = Boolean.valueOf(req.getParameter("usermanagementuploadSubmitted"));
            if (usermanagementuploadSubmitted != null && usermanagementuploadSubmitted) {
                LOGGER.debug("Inside usermanagementuploadSubmitted");
                // Any exception from the import ends here with uploadSuccessful still false; the
                // handler has already added an action error describing it before rethrowing.
                try {
                    handleUploadedCSVFile();
                    uploadSuccessful = true;
                } catch (Exception e) {
                }
            }
        }
        // Runs whether or not an upload happened, so the view always gets the license state on the
        // success path.
        maxUsersLicense = UserManagementUtility.getMaxUsers() == 0;
        if(!maxUsersLicense)
        {
            // Evaluation mode is reported only when the license is both an evaluation license and
            // still valid as one.
            if (UserManagementUtility.isEvaluationLicense() && UserManagementUtility.isValidEvaluationLicense()) {
                evaluationLicense = true;
            } else {
                evaluationLicense = false;
            }
        }
        initializeImportExport();
        return SUCCESS;
    }

    /**
     * Copies the application's context path for the view to build links; called last in execute.
     */
    private void initializeImportExport(){
        this.contextPath = contextPathHolder.getContextPath();
    }


    /**
     * Reads the single uploaded file with OpenCSV, treating the first line as headers and each
     * later line as one user. A user is created or updated only when the row reaches the highest
     * mapped column and has a non-empty username and email. Failures on single operations are
     * mostly logged and skipped, but any other exception aborts the rest of the file, leaving
     * earlier rows already applied, and is rethrown to execute.
     */
    private void handleUploadedCSVFile() throws IOException, PermissionException, OperationNotPermittedException, UserNotFoundException, DirectoryNotFoundException, OperationFailedException, InvalidUserException, InvalidCredentialException, UserAlreadyExistsException, CsvException {
        LOGGER.debug("handleUploadedCSVFile called");

        CSVReader csvReader = null;
        try {
            FileUploadUtils.UploadedFile file = FileUploadUtils.getSingleUploadedFile();

            // A missing file records an error and skips all parsing, without throwing.
            if (file.getFile() == null) {
                LOGGER.error("Upoaded CSV file is null");
                addActionError("File is Empty");

            } else {
                File csvFile = file.getFile();
                LOGGER.debug("Upoaded CSV : " + csvFile.toString());
                csvReader = new CSVReader(new FileReader(csvFile));

                // Some Code to Separate the Headers from CSV file to application can know which column is user full name and which is password.
                String[] nextLine;
                // Each index is -1 until the header row names that column; -1 then means the value
                // is absent for every row.
                int usernameIndex = -1;
                int userEmailIndex = -1;
                int fullNameIndex = -1;
                int groupsIndex = -1;
                int statusIndex = -1;
                int lastLoginTimeIndex = -1;
                int directoryIndex = -1;
                int passwordIndex = -1;

                // Reading headers from CSV and identifying each column index from there.
                if ((nextLine = csvReader.readNext()) != null) {
                    int colCount = nextLine.length;
                    for (int i = 0; i < colCount; i++) {
                        // Any header containing "Username" or "username", such as "Username
                        // (login)", is rewritten so it matches the "username" case below.
                        if (nextLine[i].contains("Username") || nextLine[i].contains("username")) {
                            nextLine[i] = "Username";
                        }
                        // Matching is case-insensitive on the whole header text, so "EMAIL"
                        // matches but "E-mail" is ignored; if a name appears twice, the later
                        // column wins.
                        switch (nextLine[i].toLowerCase()) {
                            case "username":
                                usernameIndex = i;
                                break;
                            case "email":
                                userEmailIndex = i;
                                break;
                            case "fullname":
                                fullNameIndex = i;
                                break;
                            case "groups":
                                groupsIndex = i;
                                break;
                            case "status":
                                statusIndex = i;
                                break;
                            case "directory":
                                directoryIndex = i;
                                break;
                            case "lastlogindate":
                                lastLoginTimeIndex = i;
                                break;
                            case "password":
                                passwordIndex = i;
                                break;
                            default:
                                break;
                        }
                    }
                }

                // Reading all Content from CSV Files
                List<String[]> rows = csvReader.readAll();

                LOGGER.debug("Uploaded CSV file size = " + rows.size());
                if (rows != null) {
                    LOGGER.debug("CSV file is not null starting thread");
                    // Stays empty when there is no password column, in which case created users
                    // get no password set.
                    String password = "";
                    ConfluenceUser confluenceUser = null;
                    Boolean isAdmin;
                    int updations = 0;
                    int creations = 0;
                    // Both totals restart at zero for this upload before any row is processed.
                    totalCreations = creations;
                    totalUpdations = updations;
                    // Highest column any row must reach. Example: headers Username,Email,Groups
                    // give 2, so a row with two cells is skipped. If no header matched, the value
                    // is -1 and no row is skipped here.
                    int lastColumnIndex = IntStream.of(usernameIndex, userEmailIndex, fullNameIndex, groupsIndex, statusIndex,
                            lastLoginTimeIndex, directoryIndex, passwordIndex).max().getAsInt();

                    for (int i = 0; i < rows.size(); i++) {
                        List<String> defaultGroupList;
                        String userDirectory;
                        String fullName;
                        Long directoryId;

                        if (rows.get(i).length <= lastColumnIndex) {
                            LOGGER.error(" Row " + (i + 2) + " lacks columns of the header, skipped ");
                        } else if (usernameIndex != -1) {
                            String userName = rows.get(i)[usernameIndex];
                            if (userName.isEmpty()) {
                                LOGGER.error(" Username is empty cant create user  ");
                            } else {
                                // Email is required; both a missing email column and an empty cell
                                // stop the row.
                                if (userEmailIndex != -1) {
                                    String userEmail = rows.get(i)[userEmailIndex];
                                    if (userEmail.isEmpty()) {
                                        LOGGER.error(" Email is empty cant create user  ");
                                    } else {
                                        if (fullNameIndex != -1) {
                                            fullName = rows.get(i)[fullNameIndex];
                                        } else {
                                            // With no fullname column the username doubles as the
                                            // display name.
                                            fullName = userName;
                                        }
                                        String groupsString = groupsIndex != -1 ? rows.get(i)[groupsIndex] : null;
                                        // Strips brackets, tightens spaces around commas and
                                        // collapses repeated commas, then splits and trims.
                                        // Example: "[grp-a , grp-b,,grp-c]" becomes [grp-a, grp-b,
                                        // grp-c]. A missing column or blank cell yields a
                                        // one-element list holding an empty string, which the
                                        // group helpers skip.
                                        defaultGroupList = Optional.ofNullable(groupsString)
                                                .map(Object::toString)
                                                .map(str -> str.replace("[", "").replace("]", "").replaceAll(",\\s+", ",").replaceAll("\\s+,", ",").replaceAll(",{2,}", ",").trim())
                                                .filter(cleaned -> !cleaned.isEmpty())
                                                .map(cleaned -> Arrays.stream(cleaned.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList()))
                                                .orElse(Collections.singletonList(""));
                                        String status;

                                        if (statusIndex != -1) {
                                            status = rows.get(i)[statusIndex];
                                        } else {
                                            // Without a status column the status is empty, which
                                            // matches neither the active nor the inactive values
                                            // below, so existing users keep their state and new
                                            // ones are created active.
                                            status = "";
                                        }
                                        // Reset for every row so an earlier row's directory is not
                                        // reused.
                                        directoryId = null;
                                        Directory directory;
                                        userDirectory = null;
                                        if (directoryIndex != -1) {
                                            userDirectory = rows.get(i)[directoryIndex];
                                            if (!userDirectory.isEmpty()) {
                                                try {
                                                    // The CSV directory is only used when creating a
                                                    // user; an unknown name is logged and cleared so
                                                    // creation falls back to the internal directory.
                                                    directory = directoryManager.findDirectoryByName(userDirectory.trim());
                                                    directoryId = directory.getId();
                                                } catch (DirectoryNotFoundException e) {
                                                    LOGGER.error("Directory of user  Doesn't exist", e);
                                                    userDirectory="";
                                                }
                                            } else{userDirectory="";}
                                        } else{userDirectory="";}
                                        if (passwordIndex != -1) {
                                            password = rows.get(i)[passwordIndex];
                                        }

                                        // Address of the host running this code, not of the
                                        // uploading client; it is recorded in every audit entry
                                        // for the row.
                                        InetAddress ip = InetAddress.getLocalHost();

                                        List<String> groupsKeepAsItIs = defaultGroupList; // Groups read from CSV file

                                        if (userAccessor.exists(userName)) {
                                            LOGGER.debug("User " + userName + " Already Exists. Updating user info.");
                                            LOGGER.debug("user email = " + userEmail + " full name = " + fullName);
                                            confluenceUser = userAccessor.getUserByName(userName);
                                            isAdmin = permissionManager.isSystemAdministrator(confluenceUser) || permissionManager.isConfluenceAdministrator(confluenceUser);
                                            UserTemplate userTemplate;
                                            // Existing users are updated in the directory that
                                            // actually holds them, whatever the CSV directory
                                            // column says.
                                            long userDir = crowdService.getUser(userName).getDirectoryId();
                                            User user = directoryManager.findUserByName(userDir, userName);
                                            userTemplate = new UserTemplate(user);
                                            // System and Confluence administrators are never
                                            // changed by an import: status, groups and profile are
                                            // all left as they are.
                                            if (!isAdmin) {
                                                // Only an actual change is written. Example: an
                                                // active user with status "false" is deactivated,
                                                // while one already inactive is left alone.
                                                if (userTemplate.isActive() && (status.equalsIgnoreCase("Inactive") || status.equalsIgnoreCase("false"))) {
                                                    //Deactivate Case
                                                    LOGGER.debug("deactivating user from import action :" + user);
                                                    userTemplate.setActive(false);
                                                    try {
                                                        directoryManager.updateUser(userDir, userTemplate);
                                                        pluginHandler.storeAuditLogs(userName, ip.getHostAddress(), "Imported Users", "User Deactivated", "Successful Logs");
                                                    } catch (Exception e) {
                                                        LOGGER.debug("Error while deactivate user: " + userTemplate.getName() + ". Exception: " + e);
                                                    }
                                                }
                                                if (!userTemplate.isActive() && (status.equalsIgnoreCase("Active") || status.equalsIgnoreCase("true"))) {
                                                    //ActiveCase
                                                    LOGGER.debug("activating user from import action :" + user);
                                                    userTemplate.setActive(true);
                                                    try {
                                                        directoryManager.updateUser(userDir, userTemplate);
                                                        pluginHandler.storeAuditLogs(userName, ip.getHostAddress(), "Imported Users", "User Activated", "Successful Logs");
                                                    } catch (Exception e) {
                                                        LOGGER.error("Error while Activate user: " + userTemplate.getName() + ". Exception: " + e);
                                                    }
                                                }
                                                //Group Update Code
                                                if (canGroupsBeUpdated(confluenceUser) && groupsIndex!=-1) {
                                                    List<String> currentGroups = userAccessor.getGroupNames(confluenceUser);
                                                    LOGGER.debug("Current Groups of the user " + currentGroups.toString());
                                                    List<String> groupsToRemove = new ArrayList<>();
                                                    for (String groupName : currentGroups) {
                                                        // Any group whose name contains
                                                        // "confluence-administrators" is kept even when the
                                                        // row does not list it.
                                                        if (!groupsKeepAsItIs.contains(groupName) && !groupName.contains("confluence-administrators")) {
                                                            groupsToRemove.add(groupName);
                                                        }
                                                    }
                                                    LOGGER.debug("Groups to Remove from " + userName + " are :- " + groupsToRemove.toString());
                                                    // Removals run before the missing groups are created
                                                    // and before additions, so the user ends with the
                                                    // CSV groups plus any kept administrator groups.
                                                    removeUserFromGroups(userName, groupsToRemove, ip.getHostAddress());
                                                    createAndAssignNewGroupsUser(groupsKeepAsItIs);
                                                    // Check if both lists are not equal
                                                    if (!currentGroups.toString().equals(groupsKeepAsItIs.toString())) {
                                                        LOGGER.debug("groupsToAssign := " + groupsKeepAsItIs);
                                                        addUserToGroups(userName, groupsKeepAsItIs);
                                                        pluginHandler.storeAuditLogs(userName, ip.getHostAddress(), "Imported Users", "User Updated. Added User to Groups:-" + groupsKeepAsItIs, "Successful Logs");
                                                        updations++;
                                                        totalUpdations = updations;
                                                    }
                                                }

                                                //Update User Info Code
                                                User crowdUser = crowdService.getUser(user.getName());
                                                // Display name and email are written together when
                                                // either differs, and the same template also carries
                                                // any status change made above.
                                                if (!crowdUser.getDisplayName().equals(fullName) || !crowdUser.getEmailAddress().equals(userEmail)) {
                                                    userTemplate.setEmailAddress(userEmail);
                                                    userTemplate.setDisplayName(fullName);
                                                    directoryManager.updateUser(userDir, userTemplate);
                                                    pluginHandler.storeAuditLogs(userName, ip.getHostAddress(), "Imported Users", "User Updated. Updated User Profile. ", "Successful Logs");
                                                    updations++;
                                                    totalUpdations = updations;
                                                }
                                            }
                                        } else {
                                            LOGGER.debug("User " + userName + " does Not Exist. Creating User ");
                                            // An empty userDirectory covers three cases: no
                                            // directory column, a blank cell, or a name that was
                                            // not found.
                                            if (userDirectory.isEmpty()) {
                                                Directory internalDir = directoryManager.findDirectoryByName("Confluence Internal Directory");
                                                directoryId = internalDir.getId();
                                            }

                                            try {
                                                UserTemplate newUser = new UserTemplate(userName, directoryId);
                                                newUser.setDisplayName(fullName);
                                                newUser.setEmailAddress(userEmail);
                                                newUser.setDirectoryId(directoryId);

                                                // Only "Inactive" or "false", in any letter case,
                                                // create an inactive user; every other value,
                                                // including empty, creates an active one.
                                                if (status.equalsIgnoreCase("Inactive") || status.equalsIgnoreCase("false")) {
                                                    newUser.setActive(Boolean.FALSE);
                                                } else {
                                                    newUser.setActive(Boolean.TRUE);
                                                }
                                                // The user is added without a credential first; a
                                                // password from the CSV is applied in a separate
                                                // step so its failure does not undo the creation.
                                                directoryManager.addUser(directoryId, newUser, PasswordCredential.NONE);
                                                pluginHandler.storeAuditLogs(userName, ip.getHostAddress(), "Imported Users", "User Created Successfuly. ", "Successful Logs");
                                                // A failed password change is logged and reported to
                                                // the page, but the user still exists and still
                                                // counts as created.
                                                if (!password.isEmpty()) {
                                                    try {
                                                        userManager.alterPassword(userManager.getUser(newUser.getName()), password);
                                                    } catch (Exception e) {
                                                        LOGGER.error("Error while set Password to " + newUser.getName() + " : " + e);
                                                        addActionError("Error while setting the password of " + newUser.getName());
                                                    }
                                                }
                                                creations++;
                                                totalCreations = creations;
                                            } catch (PermissionException e) {
                                                e.printStackTrace();
                                            }
                                            // Group assignment is attempted even when creation
                                            // failed above; addUserToGroups logs and ignores
                                            // errors of that kind.
                                            if (groupsIndex != -1) {
                                                createAndAssignNewGroupsUser(defaultGroupList);
                                                addUserToGroups(userName, defaultGroupList);
                                            }
                                        }
                                    }

                                } else {
                                    LOGGER.error(" Email is empty cant create user  ");
                                }
                            }
                        } else {
                            LOGGER.error(" Username is empty cant create user  ");
                        }
                    }
                    LOGGER.debug("User Imported Successfully");
                    // Reported after every full pass, even when some rows were skipped; the text
                    // goes through the action-error channel with extra arguments.
                    addActionError("Users Imported Successfully ", "success", true, null);
                    LOGGER.debug("Updations = " + totalUpdations + " Creations = " + totalCreations);
                }
            }
        } catch (Exception e) {
            LOGGER.error("error while uploading file " + e);
            addActionError("Error while importing users: " + e.getMessage());
            throw e;
        } finally {
            // The reader is closed on every path, including early failures before any row was
            // read.
            if (csvReader != null) {
                csvReader.close();
            }
        }
    }

    /**
     * Groups are editable only when the user's own directory is found and lists UPDATE_GROUP among
     * its allowed operations; a missing directory yields false.
     */
    private boolean canGroupsBeUpdated(ConfluenceUser confluenceUser) {
        LOGGER.debug("checking if groups of the user can be updated");
        User user = crowdService.getUser(confluenceUser.getName());
        Directory directory = crowdDirectoryService.findDirectoryById(user.getDirectoryId());
        return directory != null && directory.getAllowedOperations().contains(OperationType.UPDATE_GROUP);
    }

    // code to remove user from groups
    private void removeUserFromGroups(String username, List<String> groupsToRemove, String ip) throws OperationNotPermittedException {
        LOGGER.debug("Removing user from groups");
        User user = crowdService.getUser(username);

        for(String group: groupsToRemove){
            LOGGER.debug("Removing user "+ username +" from "+ group);
            LOGGER.debug("Removing user [" + username + "] from group [" + group + "]");
            Group grp = crowdService.getGroup(group);
            crowdService.removeUserFromGroup(user,grp);
            pluginHandler.storeAuditLogs(username, ip, "Imported Users", "User Updated.. Removed User from Groups:- " +groupsToRemove, "Successful Logs");
        }
    }

    // code to add user to groups
    public void addUserToGroups(String username, List<String> groupsToAssign) throws OperationNotPermittedException {
        LOGGER.debug("Adding user to groups");
        try {
            User user = crowdService.getUser(username);

            for(String group: groupsToAssign){
                if(group.length()>0){
                    LOGGER.debug("Adding user "+ username +" to "+ group);
                    LOGGER.debug("Adding user [" + username + "] to group [" + group + "]");
                    Group grp = crowdService.getGroup(group);
                    // Groups not found are skipped silently; callers run
                    // createAndAssignNewGroupsUser first so listed groups normally exist.
                    if(grp!=null){
                        crowdService.addUserToGroup(user,grp);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.debug("Error adding user to groups : " + e);
            e.printStackTrace();
        }
    }

    /**
     * Creates, in the internal directory returned by the utility, every listed group that no
     * directory already has, using trimmed names. It never throws: a failure on one group is
     * logged and the loop continues, and any other error only logs its message. Nothing happens
     * when no internal directory is found.
     */
    private void createAndAssignNewGroupsUser(List<String> groupNames) {
        try {
            Directory internalDir = UserManagementUtility.getInternalDirectory();
            if (internalDir != null) {
                for (String groupsName : groupNames) {
                    if (!groupsName.trim().isEmpty()) {
                        // The lookup goes through CrowdService, so a group that exists in any
                        // directory is not created again in the internal one.
                        if (crowdService.getGroup(groupsName.trim()) == null) {
                            LOGGER.debug("Creating new Group with name : " + groupsName);
                            GroupTemplate groupTemplate = new GroupTemplate(groupsName.trim(), internalDir.getId());
                            try {
                                directoryManager.addGroup(internalDir.getId(), groupTemplate);
                            } catch (Exception e) {
                                LOGGER.error("Unable to add group '" + groupTemplate.getName() + "' in directory '" + internalDir.getName() + "'. Cause: " + e);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
    }
}
