/*
 * Handles admin AJAX calls for a user- and group-management UI on a Crowd server. doPost first
 * checks that the caller is an admin and that the license is valid, then runs one per-user action:
 * activate, deactivate, delete, add groups or remove groups. doGet checks for an admin only, then
 * serves lookups (user and group pickers, the Crowd log file) and updates stored preferences
 * through the shared settings object. Every action goes through the injected DirectoryManager, SAL
 * UserManager or settings. Most results are written by three helpers that set the status, write a
 * UTF-8 body and close the output stream.
 */
package com.lanvirio.usermanagement.common.servlet;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.MembershipAlreadyExistsException;
import com.atlassian.crowd.exception.MembershipNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.ReadOnlyGroupException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.crowd.service.HomeDirectoryService;
import com.atlassian.crowd.util.I18nHelper;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONException;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.lanvirio.usermanagement.common.UserManagementPluginSettings;
import com.lanvirio.usermanagement.common.utils.CommonUserUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dependencies arrive through the constructor. fetchGroups later replaces crowdService with the
 * instance looked up through ComponentLocator.
 */
public class AjaxCallServlet extends HttpServlet {
    private static final Logger LOGGER = LoggerFactory.getLogger(AjaxCallServlet.class);
    private CrowdService crowdService;
    private UserManager userManager;
    private DirectoryManager directoryManager;
    private I18nHelper i18nHelper;
    /**
     * Shared persistent state: license flags, per-action usage counters for activate, deactivate
     * and delete, and UI preferences such as sort-by-last-login and the selected group-management
     * options.
     */
    private UserManagementPluginSettings settings;
    private CommonUserUtils commonUserUtils;
    @ComponentImport
    private HomeDirectoryService homeDirectoryService;

    /**
     * Stores each collaborator as given, with no null checks, so later calls depend on the
     * framework supplying all of them.
     */
    public AjaxCallServlet(CommonUserUtils commonUserUtils,HomeDirectoryService homeDirectoryService, UserManager userManager, DirectoryManager directoryManager, I18nHelper i18nHelper, UserManagementPluginSettings settings,CrowdService crowdService) {
        this.userManager = userManager;
        this.directoryManager = directoryManager;
        this.i18nHelper = i18nHelper;
        this.settings = settings;
        this.commonUserUtils = commonUserUtils;
        this.crowdService = crowdService;
        this.homeDirectoryService=homeDirectoryService;
    }

    /**
     * Entry point for the state-changing user actions. The caller must be an admin, and userName,
     * action and directoryId are read from the request. directoryId must be present and numeric
     * once its commas are removed, so a formatted value such as "10,001" is parsed as 10001.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        LOGGER.debug("Ajax call servlet doPost Called");

        // getRemoteUserKey is checked for null before isAdmin, so anonymous requests take the else
        // branch and get a 400 "Admin Access Required".
        if (this.userManager.getRemoteUserKey() != null && this.userManager.isAdmin(this.userManager.getRemoteUserKey())) {
            String userName = req.getParameter("userName");
            String directoryId = req.getParameter("directoryId").replaceAll(",", "");
            String action = req.getParameter("action");
            Long dictId = Long.parseLong(directoryId.replaceAll(",", ""));

            LOGGER.debug("directory Id :"+dictId);
            // A missing userName or action, or a license that fails isLicenseValid, all produce
            // the same 400 license message. Because this check comes before the switch, no action
            // runs for them.
            if (userName == null || action == null || !this.isLicenseValid()) {
                LOGGER.error("Invalid License/Username");
                this.sendErrorResponse("Invalid License check logs for more details", HttpServletResponse.SC_BAD_REQUEST, resp);
                return;
            }


            // Activate and deactivate share one handler that receives the action string.
            // RemoveGroupsFromUser re-reads directoryId from the request itself, while
            // AddGroupsInUser is given the parsed value. Any other action gets a 400 "Invalid
            // Action".
            switch(action) {
                case "activate":
                case "deactivate":
                    this.activateOrDeactivateUser(userName, dictId, action, resp);
                    break;
                case "delete":
                    this.deleteUsers(userName, dictId, resp);
                    break;
                case "RemoveGroupsFromUser":
                    this.RemoveGroupsFromUser(action, req, resp);
                    break;
                case "AddGroupsInUser":
                    this.AddGroupsInUser(dictId, req, resp);
                    break;
                default:
                    LOGGER.error("Invalid action");
                    this.sendErrorResponse("Invalid Action", HttpServletResponse.SC_BAD_REQUEST, resp);
            }
        } else {
            LOGGER.error("Admin access required");
            this.sendErrorResponse("Admin Access Required", HttpServletResponse.SC_BAD_REQUEST, resp);
        }

    }

    /**
     * Read-only lookups and preference changes. The admin gate matches doPost, but a non-admin
     * caller only produces a debug log line and no response body, and no license check is made
     * here.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        LOGGER.debug("Ajax call servlet doGet Called");

        if (this.userManager.getRemoteUserKey() != null && this.userManager.isAdmin(this.userManager.getRemoteUserKey())) {
            String search = StringUtils.trim(req.getParameter("search"));
            String action = req.getParameter("action");
            LOGGER.debug("Action:" + action + " userName:" + search);
            // The switch has no default, so an action string that matches no case writes nothing
            // and leaves the container's default empty response.
            switch (action) {
                // An unexpired trial license is reported as a 400 carrying the marker text
                // Error_User_eval_License. Any other license state breaks out with no body
                // written.
                case "CheckEvalLicense":
                    if (settings.isTrialLicense() && !settings.isLicenseExpired()) {
                        LOGGER.error("Evaluation license found for app. Operations will be allowed for only 10 users");
                        try {
                            sendErrorResponse("Error_User_eval_License", HttpServletResponse.SC_BAD_REQUEST, resp);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                    break;
                case "getUsers":
                    this.getUsers(search, resp);
                    break;
                case "fetchGroups":
                    this.fetchGroups(search, resp);
                    break;
                case "changeSortLastLoginButton":
                    this.changeSortLastLoginButton(req,resp);
                    break;
                case "bulkCreationGroup":
                    this.bulkCreationGroup(req, resp);
                    break;
                case "ChangeGroupManagementSelectedAction":
                    this.changeGroupManagementSelectedAction(req, resp);
                    break;
                case "changeGroupManagementCreationSelectedAction":
                    this.changeGroupManagementCreationSelectedAction(req, resp);
                    break;
                case "BulkDeletionGroup":
                    this.bulkDeletionGroup(req, resp);
                    break;
                case "enableDebugLogs":
                    this.enableDebugLogs(req,resp);
                    break;
                case "downloadCrowdLogs":
                    this.downloadCrowdLogs(req,resp);
            }
        } else {
            LOGGER.debug("Not an admin user");
        }

    }

    /**
     * BooleanUtils.toBoolean turns "true", "on" or "yes" (any case) into true, and null or any
     * other text into false. The chosen level is set on the log4j logger for the
     * com.lanvirio.usermanagement package, which sub-package loggers without their own level
     * inherit.
     */
    private void enableDebugLogs(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Boolean enableDebugLogs=BooleanUtils.toBoolean(req.getParameter("enableDebugLogs"));
        org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger("com.lanvirio.usermanagement");
        if(enableDebugLogs){
            logger.setLevel(Level.DEBUG);
        }
        else {
            logger.setLevel(Level.INFO);
        }
        // The flag is persisted after the level change. The reply is a JSON-quoted string, so the
        // body is a valid JSON literal.
        settings.setEnableDebugLogs(enableDebugLogs);
        this.sendSuccessFullResponse(JSONObject.quote("Changes Successful"),resp);
    }
    /**
     * Streams the Crowd application log as a download. It first looks for a directory named "logs"
     * (any case) directly under the local home, then for a file named atlassian-crowd.log (any
     * case) inside it.
     */
    private void downloadCrowdLogs(HttpServletRequest req,HttpServletResponse resp){
        File dataFolder = new File(homeDirectoryService.getLocalHome());
        File logsFolder=null;
        File crowdLogsFile=null;
        // If either lookup finds nothing, the resulting exception is caught and only logged. The
        // client then gets no error status from this method, and any headers already set stay set.
        try {
            for(File f : dataFolder.listFiles()){
                if(f.isDirectory() && StringUtils.equalsIgnoreCase(f.getName(),"logs")){
                    logsFolder=f;
                    break;
                }
            }
            for(File f:logsFolder.listFiles()){
                if(f.isFile() && StringUtils.equalsIgnoreCase(f.getName(),"atlassian-crowd.log")){
                    crowdLogsFile=f;
                    break;
                }
            }
            resp.setHeader("Content-Disposition", "attachment; filename=\"atlassian-crowd.log\"");
            resp.setHeader("Cache-Control", "max-age=0");
            resp.setHeader("Pragma", "");
            resp.setContentType("text/plain");
            FileUtils.copyFile(crowdLogsFile, resp.getOutputStream());
        }
        catch (Exception e){
            LOGGER.error("Error in retrieving the Logs file");
        }

    }

    /**
     * Stores the sort-by-last-login preference using the same toBoolean rule as enableDebugLogs,
     * so a missing or unrecognised selectedAction stores false. The reply is the bare text
     * "Success".
     */
    private void changeSortLastLoginButton(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try{
            String selectedAction = req.getParameter("selectedAction");
            settings.setSortByLastLogin(BooleanUtils.toBoolean(selectedAction));
            this.sendSuccessFullResponse("Success", resp);
        }catch(Exception e){
            LOGGER.error("Error while updating Sort By Last Login "+ e.getMessage());
            this.sendErrorResponse("Error",HttpServletResponse.SC_INTERNAL_SERVER_ERROR,resp);
        }

    }




    /**
     * Returns every group whose name starts with the search text, collected from every directory.
     * The result looks like {"results":[{"id":"devs","text":"devs"}]}, with the group name used as
     * both id and text.
     */
    private void fetchGroups(String search, HttpServletResponse resp) {
        LOGGER.debug("Ajax Servlet fetchGroup Called");
        try {
            // "*" means all groups: it becomes the empty prefix, which startingWith matches
            // against every name.
            if (StringUtils.equalsIgnoreCase(search, "*")) {
                search = "";
            }

            this.crowdService = ComponentLocator.getComponent(CrowdService.class);
            // Integer.MAX_VALUE as the result limit means each directory returns all matching
            // groups, with no paging.
            EntityQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group()).with(Restriction.on(GroupTermKeys.NAME).startingWith(search)).returningAtMost(Integer.MAX_VALUE);
            LOGGER.debug("query =  " + query);
            // collect the groups of every directory
            List<Group> finalGroups = new ArrayList<>();
            List<Directory> allDirectories = this.directoryManager.findAllDirectories();
            // Results are simply appended, so a group name that exists in two directories appears
            // twice in the list.
            for (Directory directory : allDirectories) {
                List<Group> groups = this.directoryManager.searchGroups(directory.getId(),query);
                finalGroups.addAll(groups);
            }
            JSONObject data = new JSONObject();
            JSONArray resultArray = new JSONArray();
            for (Group group : finalGroups) {
                Map<String, String> groupResultsMap = new HashMap<>();
                groupResultsMap.put("id", group.getName());
                groupResultsMap.put("text", group.getName());
                resultArray.put((Object)groupResultsMap);
            }
            LOGGER.debug("resultArray :"+resultArray.toString());
            data.put("results", resultArray);

            this.sendSuccessFullResponse(data.toString(), resp);
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            LOGGER.error("An error occurred while fetching groups ", e);
        } catch (DirectoryNotFoundException e) {
            throw new RuntimeException(e);
        } catch (OperationFailedException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Creates groups in bulk in one named directory. groupsToAdd is a semicolon-separated list;
     * StringUtils.split drops empty tokens, so "a; b;;c" yields "a", " b" and "c", and each name
     * is trimmed before lookup and creation. The reply lists which names already existed and which
     * were created.
     */
    private void bulkCreationGroup(HttpServletRequest request, HttpServletResponse response) throws IOException {

        try{
            LOGGER.debug("Bulk group Creation called");
            String groupsToAdd = request.getParameter("groupsToAdd");
            String[] groupNames = StringUtils.split(groupsToAdd.trim(), ";");
            String selectDirectory = request.getParameter("selectedDirectory");
            if (StringUtils.isNotBlank(selectDirectory)) {
                selectDirectory = selectDirectory.trim();
            }
            LOGGER.debug("selectDirectory : "+selectDirectory);
            LOGGER.debug("groupsToAdd : "+groupsToAdd+" : List : "+ Arrays.toString(groupNames));

            Directory directory = null;    
            try {
                // Directory lookup is skipped when the selection contains the
                // "directoryNotSelected" marker.
                if (!selectDirectory.contains("directoryNotSelected") && selectDirectory!= "") {
                    directory = this.directoryManager.findDirectoryByName(selectDirectory);
                }
            }
            catch (Exception exp){
                LOGGER.error("Directory was not found:" + exp.getMessage());
                return;
            }
            // A directory must have been resolved here. When none was, getId throws, and the outer
            // catch answers 500 "Error while creating groups".
            long directoryID = directory.getId();
            String groupsAlreadyExist = "";
            String groupsCreated = "";



            
    			LOGGER.debug(" directoryID : "+directoryID);
    			try {
    				// create every listed group that does not exist yet in the directory
    				for (String groupName : groupNames) {
    					if (groupName.length() > 0) {
    						Boolean groupExist = false;

                        // The lookup is only an existence probe. If it succeeds the group exists;
                        // any exception it throws, not only group-not-found, is treated as absent,
                        // and the finally block then tries to create the group.
                        try {
                            this.directoryManager.findGroupByName(directoryID, groupName.trim());
                            groupExist = true;
                            LOGGER.debug("Group Exist :" + groupName);
                        }
                        catch (Exception e) {
                            // group not found, it is created below
                        }
                        finally {
                            if (!groupExist) {
                                LOGGER.debug("Creating new Group with name : " + groupName);
                                GroupTemplate groupTemplate = new GroupTemplate(groupName.trim(), directoryID);
                                // If addGroup throws, the exception leaves the finally block and
                                // reaches the loop-level catch. That stops the remaining names,
                                // but the reply is still sent with the names processed so far.
                                this.directoryManager.addGroup(directoryID, groupTemplate);
                                LOGGER.debug("Group added " + groupName);
                                // Created names are joined with ", " in their untrimmed form. For
                                // "a; b", if both are new, groupsCreated is "a,  b" (the
                                // comma-space plus the leading space of " b").
                                if (groupsCreated.isEmpty())
                                    groupsCreated = groupName;
                                else
                                    groupsCreated = groupsCreated + ", " + groupName;
                            } else {
                                // Existing names are trimmed and each is prefixed with a comma. If
                                // "x" and "y" already exist, groupsAlreadyExist becomes ",x,y", so
                                // clients must skip the leading empty entry when splitting.
                                groupsAlreadyExist = groupsAlreadyExist + ',' + groupName.trim();
                            }
                        }
                    }
    				}
    			} catch (Exception e) {
    				
    				LOGGER.error("Error while creating groups : "+ e.getMessage());
    			}
            
            JSONObject data = new JSONObject();
            data.put("groupsAlreadyExist", groupsAlreadyExist);
            data.put("groupsCreated", groupsCreated);

            LOGGER.debug("Sending groups creation response :");
            this.sendSuccessFullResponse(data.toString(), response);
        }catch (Exception e){
            LOGGER.error(e.getMessage());
            this.sendErrorResponse("Error while creating groups", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response);
        }

    }

    /**
     * Stores the raw selectedAction text, null included, through setUserManagementSelectedAction,
     * and replies "Success". Any exception from the settings store becomes a 500.
     */
    private void changeGroupManagementSelectedAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try{
            String selectedAction = request.getParameter("selectedAction");
            settings.setUserManagementSelectedAction(selectedAction);
            this.sendSuccessFullResponse("Success", response);
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error("Group management selection :"+e.getMessage());
            this.sendErrorResponse("Error in Group management selection", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response);
        }
    }
    /**
     * Stores the CreationSelectedAction parameter as the creation selection, with no validation. A
     * failure becomes a 500 with no log entry beyond the printed stack trace.
     */
    private void changeGroupManagementCreationSelectedAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try{
            String CreationSelectedAction = request.getParameter("CreationSelectedAction");
            settings.setCreationSelection(CreationSelectedAction);
            this.sendSuccessFullResponse("Success", response);
        } catch (Exception e) {e.printStackTrace();
            this.sendErrorResponse("Error in Group creation selection", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response);
        }
    }

    /**
     * Fills the user picker with the same {"results":[{"id","text"}]} shape as fetchGroups, using
     * each user's name. Any failure is only logged, and no response is written.
     */
    private void getUsers(String searchString, HttpServletResponse resp) {

        try {
            // The search string is passed through untrimmed of "*" handling, unlike fetchGroups.
            // The remaining arguments are fixed at false, false, 0L and 0 for every call.
            List<UserTemplate> users = this.commonUserUtils.getAllUsers(searchString, false, false, 0L, 0);

            JSONObject data = new JSONObject();
            JSONArray resultArray = new JSONArray();
            for (UserTemplate user : users) {
                Map<String, Object> userResultsMap = new HashMap<>();
                userResultsMap.put("id", user.getName());
                userResultsMap.put("text", user.getName());
                resultArray.put(userResultsMap);
            }
            LOGGER.debug("resultArray :"+resultArray.toString());
            data.put("results", resultArray);
            this.sendSuccessFullResponse(data.toString(), resp);
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error("An error occurred while fetching users via Ajax calls", e);
        }

    }

    /**
     * Decides whether doPost may run an action. When the plugin.version text is "1" it always
     * returns true, and usage is limited by the per-action counters instead. Otherwise the
     * customer must be registered and the license verified. A trial license then passes while it
     * is unexpired. A non-trial license passes only while it is unexpired and the user limit is
     * not exceeded.
     */
    private boolean isLicenseValid() {
        if (this.i18nHelper.getText("plugin.version").equals("1")) {
            return true;
        } else if (this.settings.isCustomerRegistered() && this.settings.getLicenseVerified()) {
            if (this.settings.isTrialLicense() && !this.settings.isLicenseExpired()) {
                return true;
            } else if (!this.settings.isTrialLicense() && !this.settings.isNoOfUserExceed() && !this.settings.isLicenseExpired()) {
                LOGGER.debug("user count?" + this.settings.isNoOfUserExceed());
                return true;
            } else {
                LOGGER.debug("Invalid License");
                return false;
            }
        } else {
            LOGGER.debug("Not registered");
            return false;
        }
    }

    /**
     * Adds the user to each group in the comma-separated groupsToAdd list. Entries are passed on
     * untrimmed, so "a, b" asks for groups "a" and " b". No success body is written here; a body
     * is only written when a group is missing.
     */
    private void AddGroupsInUser(Long directoryId, HttpServletRequest request, HttpServletResponse response) {
        String userName = request.getParameter("userName").trim();
        String GroupsList = request.getParameter("groupsToAdd").trim();
        LOGGER.debug("username: " + userName + " GroupList: " + GroupsList + " directoryId: " + directoryId);
        List<String> groupsToadd = new ArrayList<>(Arrays.asList(GroupsList.split(",")));
        try {
            // An empty list skips the loop. Exceptions from any group stop the remaining groups
            // and are only printed.
            if (!GroupsList.isEmpty()) {
                for (String group : groupsToadd) {
                    this.AddUserInGroup(directoryId, group, userName, request, response);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Checks direct membership first, so a user who already belongs is skipped instead of
     * triggering MembershipAlreadyExistsException. A missing directory or user is only logged. A
     * missing group answers 500 with the group name prepended to the message.
     */
    private void AddUserInGroup(Long directoryId, String group, String userName, HttpServletRequest request, HttpServletResponse response) throws DirectoryPermissionException, OperationFailedException, ReadOnlyGroupException, MembershipAlreadyExistsException, IOException {
        try {
            LOGGER.debug("group to add is:" + group + "in directory: " + directoryId + " for use:" + userName);
            boolean isUserPresentInGroup = this.directoryManager.isUserDirectGroupMember(directoryId, userName, group);
            LOGGER.debug("is user already present in group: " + isUserPresentInGroup);
            if (!isUserPresentInGroup) {
                this.directoryManager.addUserToGroup(directoryId, userName, group);
                LOGGER.debug("group: " + group + " Added Successfully in user: " + userName);
            }
        } catch (DirectoryNotFoundException e) {
            LOGGER.error("directory with the given directoryId cannot be found.", e);
        } catch (GroupNotFoundException e) {
            LOGGER.error("Group does not exist in the directory", e);
            this.sendErrorResponseForUsers(group, "Group does not exist in the directory", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response);
        } catch (UserNotFoundException e) {
            LOGGER.error("User does not exist in the directory", e);
        }

    }

    /**
     * Removes the user from each group in the comma-separated groupsToRemove list. Users who are
     * direct members of crowd-administrators are refused with 500 "Error_User_Is_Admin", and their
     * groups are left unchanged.
     */
    private void RemoveGroupsFromUser(String action, HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Remove groups from user");
        String userName = request.getParameter("userName").trim();
        String GroupsList = request.getParameter("groupsToRemove").trim();
        Long directoryId = Long.valueOf(request.getParameter("directoryId").replaceAll(",", ""));
        LOGGER.debug("username: " + userName + " GroupList: " + GroupsList + " directoryId: " + directoryId);

        try {
            boolean isAdmin = this.directoryManager.isUserDirectGroupMember(directoryId, userName, "crowd-administrators");
            // doPost only calls this with action "RemoveGroupsFromUser", so the admin-membership
            // test alone decides the branch.
            if (isAdmin && action.equals("RemoveGroupsFromUser")) {
                this.sendErrorResponse("Error_User_Is_Admin", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response);
            } else {
                LOGGER.debug("inside non admin part");
                if (!GroupsList.isEmpty()) {
                    List<String> groupsToRemove = new ArrayList<>(Arrays.asList(GroupsList.split(",")));
                    LOGGER.debug("groups to remove :" + groupsToRemove);
                    // Groups are processed in list order. An exception stops the rest and is
                    // caught below, where it is only logged, so earlier removals stay in effect.
                    for (String group : groupsToRemove) {
                        this.removeUserFromGroups(directoryId, userName, group, response);
                    }
                }

                LOGGER.debug("Removed Groups Successfully of user: " + userName);
            }
        } catch (Exception e) {
            LOGGER.error("error is: " + e);
        }

    }

    /**
     * Removes one membership, but only if the SAL user manager reports the user in that group.
     * Otherwise nothing happens and nothing is written. A missing user or group answers 500, with
     * the group-not-found reply carrying the group name before Error_Group_Not_Exists.
     */
    public void removeUserFromGroups(Long directoryId, String username, String groupToRemove, HttpServletResponse response) throws MembershipNotFoundException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException, ReadOnlyGroupException, IOException {
        LOGGER.debug("Removing user from group" + groupToRemove);

        try {
            // The UserKey is built directly from the username, so the membership check depends on
            // the key and name matching for this user.
            UserKey userKey = new UserKey(username);
            boolean isGroupPresent = this.userManager.isUserInGroup(userKey, groupToRemove);
            if (isGroupPresent) {
                this.directoryManager.removeUserFromGroup(directoryId, username, groupToRemove);
                LOGGER.debug("removed user" + username + "from group: " + groupToRemove);
            }
        } catch (UserNotFoundException e) {
            LOGGER.debug(" user does not exist in the directory" + e);
            this.sendErrorResponse("user does not exist in the directory", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response);
        } catch (GroupNotFoundException e) {
            LOGGER.debug(groupToRemove + "group does not exist in the directory");
            this.sendErrorResponseForUsers(groupToRemove, "Error_Group_Not_Exists", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response);
        }

    }

    /**
     * Activates or deactivates one user. When plugin.version is "1", each action is capped by a
     * counter stored in settings: it is refused once the count reaches 10, and otherwise the
     * counter is increased before the user is even looked up.
     */
    private void activateOrDeactivateUser(String userName, Long directoryId, String action, HttpServletResponse resp) throws IOException {
        try {
            if (this.i18nHelper.getText("plugin.version").equals("1")) {
                if (action.equals("deactivate") && this.settings.getUserDeactivatedCount() >= 10) {
                    this.sendErrorResponse("Please upgrade to premium license to unlock the full feature.", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, resp);
                    return;
                }

                // The count rises even if the user later turns out to be an admin or the update
                // fails. For example, with the deactivated count at 9, the next deactivate raises
                // it to 10 and proceeds, and every later deactivate is refused.
                if (action.equals("deactivate")) {
                    this.settings.setUserDeactivatedCount(this.settings.getUserDeactivatedCount() + 1);
                }

                if (action.equals("activate") && this.settings.getUserActivatedCount() >= 10) {
                    this.sendErrorResponse("Please upgrade to premium license to unlock the full feature.", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, resp);
                    return;
                }

                if (action.equals("activate")) {
                    this.settings.setUserActivatedCount(this.settings.getUserActivatedCount() + 1);
                }
            }

            LOGGER.debug("Perform:" + action + " on:" + userName);
            // The user is copied into a UserTemplate so its active flag can be changed and written
            // back with updateUser.
            User user = this.directoryManager.findRemoteUserByName(directoryId, userName);
            UserTemplate userTemplate = new UserTemplate(user);
            // Direct members of crowd-administrators cannot be deactivated. Activating them is
            // allowed.
            boolean isAdmin = this.directoryManager.isUserDirectGroupMember(directoryId, userName, "crowd-administrators");
            if (isAdmin && action.equals("deactivate")) {
                this.sendErrorResponse("User " + userName + " is admin", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, resp);
                return;
            }

            if (!isAdmin && action.equals("deactivate")) {
                userTemplate.setActive(false);
            } else {
                if (userTemplate.isActive()) {
                    this.sendSuccessFullResponse("User " + userName + " is already Active", resp);
                    return;
                }

                userTemplate.setActive(true);
            }

            this.directoryManager.updateUser(directoryId, userTemplate);
            // The past tense comes from adding "d" to the action, giving "activated" or
            // "deactivated".
            this.sendSuccessFullResponse("User " + userName + " " + action + "d Successfully", resp);
        } catch (Exception e) {
            LOGGER.error("Cannot " + action + " user " + userName, e);
            this.sendErrorResponse("Failed to " + action + " user " + userName, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, resp);
        }

    }

    /**
     * Deletes the groups chosen in the picker from one named directory. The picker value is turned
     * into names by settings.convertSelect2StringToList.
     */
    private void bulkDeletionGroup(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            String groupsToDelete = request.getParameter("groupsToDelete");
            String directoryName = request.getParameter("selectedDirectory");

            Directory directory = null;
            try {
                if (directoryName != "") {
                    directory = this.directoryManager.findDirectoryByName(directoryName);
                }
            }
            catch (Exception exp){
                LOGGER.error("Directory was not found:" + exp.getMessage());
            }
            ArrayList<String> groupToDeleteList = settings.convertSelect2StringToList(groupsToDelete);
            // Groups deleted before a failing name stay deleted, and the rest are skipped.
            for (String groupsName : groupToDeleteList) {
                LOGGER.debug("Deleting Group :" + groupsName);
                directoryManager.removeGroup(directory.getId(),groupsName);
            }
            this.sendSuccessFullResponse("Success", response);
        }catch (Exception e){
             LOGGER.error(e.getMessage());
             this.sendErrorResponse("Error while deleting groups", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response);
        }

    }

    /**
     * Deletes one user unless they are a direct member of crowd-administrators. When
     * plugin.version is "1", deletions are capped at 10. The counter rises before the admin check,
     * so a refused admin deletion still uses one of the 10.
     */
    private void deleteUsers(String userName, Long directoryId, HttpServletResponse resp) throws IOException {
        try {
            LOGGER.debug("Deleting user:" + userName);
            if (this.i18nHelper.getText("plugin.version").equals("1")) {
                if (this.settings.getUserDeletedCount() >= 10) {
                    this.sendErrorResponse("Please upgrade to premium license to unlock the full feature.", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, resp);
                    return;
                }

                this.settings.setUserDeletedCount(this.settings.getUserDeletedCount() + 1);
            }

            boolean isAdmin = this.directoryManager.isUserDirectGroupMember(directoryId,userName,"crowd-administrators");

            if (!isAdmin) {
                this.directoryManager.removeUser(directoryId, userName);
                this.sendSuccessFullResponse("Successfully Deleted user " + userName, resp);
            } else
                this.sendErrorResponse("User " + userName + " is admin", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, resp);
        } catch (Exception e) {
            LOGGER.error("Error deleting user:" + userName, e);
            e.printStackTrace();
            this.sendErrorResponse("Error deleting user " + userName, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, resp);
        }
    }
        /**
         * Error body is the group name, a space and the message, for example "devs
         * Error_Group_Not_Exists", written as plain UTF-8 text despite the JSON content type. The
         * stream is closed afterwards.
         */
        private void sendErrorResponseForUsers(String group, String errorMessages, int errorCode, HttpServletResponse resp) throws
        IOException {
            resp.setContentType("application/json");
            resp.setStatus(errorCode);
            resp.getOutputStream().write(group.getBytes(StandardCharsets.UTF_8));
            resp.getOutputStream().write(" ".getBytes(StandardCharsets.UTF_8));
            resp.getOutputStream().write(errorMessages.getBytes(StandardCharsets.UTF_8));
            resp.getOutputStream().close();
        }
        /**
         * Writes the message as the whole body with the given status, then closes the output
         * stream, so it must be the last write for the request.
         */
        private void sendErrorResponse (String errorMessages,int errorCode, HttpServletResponse resp) throws
        IOException {
            resp.setContentType("application/json");
            resp.setStatus(errorCode);
            resp.getOutputStream().write(errorMessages.getBytes(StandardCharsets.UTF_8));
            resp.getOutputStream().close();
        }

        /**
         * Always sets status 200. A null result writes no body and leaves the stream open, while
         * any other result is written as UTF-8 and the stream is closed.
         */
        private void sendSuccessFullResponse (String result, HttpServletResponse resp) throws IOException
        {
            resp.setContentType("application/json");
            resp.setStatus(200);
            if (result != null) {
                resp.getOutputStream().write(result.getBytes(StandardCharsets.UTF_8));
                resp.getOutputStream().close();
            }
        }
}
