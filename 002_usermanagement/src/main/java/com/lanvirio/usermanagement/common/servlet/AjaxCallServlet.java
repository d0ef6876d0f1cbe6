/*
 * Serves the admin pages' AJAX calls for managing Crowd users, groups and plugin settings through
 * one servlet. Both doPost and doGet first require the remote user to be an administrator
 * according to SAL's UserManager, then dispatch on the "action" parameter to a private handler.
 * POST handles per-user changes (delete, activate, deactivate, adding or removing group
 * memberships) and needs a valid license; GET handles searches, bulk group creation and deletion,
 * setting toggles, a regex tester and the log download. Handlers work through the shared
 * DirectoryManager and the persisted UserManagementPluginSettings, and answer through three send
 * helpers, each of which sets status and content type, writes the body and closes the output
 * stream.
 */
package com.lanvirio.usermanagement.common.servlet;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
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
import com.atlassian.crowd.model.user.User;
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
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.xwork.SimpleXsrfTokenGenerator;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;
import com.lanvirio.usermanagement.common.utils.CommonUserUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handlers are chosen by the exact, case-sensitive value of the action parameter; an unknown POST
 * action gets a 400, while an unknown GET action matches no case and writes nothing.
 */
public class AjaxCallServlet extends HttpServlet {

    private static final Logger LOGGER = LoggerFactory.getLogger(AjaxCallServlet.class);

    // The GET actions that only read; every other one changes groups or settings and needs the page's XSRF token.
    private static final List<String> READ_ONLY_ACTIONS = Arrays.asList("getUsers", "fetchGroups", "CheckEvalLicense", "regexTestingExcludeGroups", "downloadCrowdLogs");


    /**
     * Replaced in fetchGroups with the instance found through ComponentLocator, so after the first
     * group search this field holds that instance rather than the injected one.
     */
    private CrowdService crowdService;

    private UserManager userManager;

    private DirectoryManager directoryManager;

    private I18nHelper i18nHelper;

    /**
     * Persisted plugin settings: the license flag, the usage counters read when plugin.version is
     * "1", and the UI choices that the GET actions save.
     */
    private UserManagementPluginSettings settings;

    /**
     * Supplies the user search for getUsers and the cache updates that follow each delete,
     * activate or deactivate, so cached user data stays in step with the directory.
     */
    private CommonUserUtils commonUserUtils;

    /**
     * Used only by downloadCrowdLogs to find the local home folder that holds the logs directory.
     */
    @ComponentImport
    private HomeDirectoryService homeDirectoryService;

    /**
     * All collaborators come from injection; HomeDirectoryService is imported from the host as a
     * component, as its field annotation marks.
     */
    @Inject
    public AjaxCallServlet(CommonUserUtils commonUserUtils, HomeDirectoryService homeDirectoryService,
                           UserManager userManager, DirectoryManager directoryManager,
                           I18nHelper i18nHelper, UserManagementPluginSettings settings,
                           CrowdService crowdService) {
        this.userManager = userManager;
        this.directoryManager = directoryManager;
        this.i18nHelper = i18nHelper;
        this.settings = settings;
        this.commonUserUtils = commonUserUtils;
        this.crowdService = crowdService;
        this.homeDirectoryService = homeDirectoryService;
    }

    /**
     * Non-admins, and requests without a valid license or a userName, get a 400 with a plain-text
     * message. The license is checked here for every POST action, whereas doGet looks at it only
     * for CheckEvalLicense.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        LOGGER.debug("Ajax call servlet doPost Called");

        // getRemoteUserKey is null for anonymous requests, so the null test comes first and
        // isAdmin is never asked about a missing user.
        if (userManager.getRemoteUserKey() != null && userManager.isAdmin(userManager.getRemoteUserKey())) {

            String userName = req.getParameter("userName");

            // Commas are stripped so that a grouped number parses; for example "1,024" becomes
            // "1024" and then 1024L.
            String directoryId = req.getParameter("directoryId").replaceAll(",", "");

            String action = req.getParameter("action");

            Long dictId = Long.parseLong(directoryId.replaceAll(",", ""));

            LOGGER.debug("directory Id :" + dictId);

            // userName is required for every POST action, including AddGroupsInUser and
            // RemoveGroupsFromUser, which read it again from the request themselves.
            if (userName != null && action != null && settings.isLicenseValid()) {
                switch (action) {
                    case "delete":
                        deleteUsers(userName, dictId, resp);
                        break;
                    case "activate":
                    // Both actions share one handler, which branches on the action string.
                    case "deactivate":
                        activateOrDeactivateUser(userName, dictId, action, resp);
                        break;
                    case "AddGroupsInUser":
                        AddGroupsInUser(dictId, req, resp);
                        break;
                    case "RemoveGroupsFromUser":
                        // Passes the action string, which here is always "RemoveGroupsFromUser",
                        // so that handler's admin guard always applies. It re-reads directoryId
                        // from the request instead of using dictId.
                        RemoveGroupsFromUser(action, req, resp);
                        break;
                    default:
                        LOGGER.error("Invalid action");
                        sendErrorResponse("Invalid Action", HttpServletResponse.SC_BAD_REQUEST, resp);
                        break;
                }
            } else {
                LOGGER.error("Invalid License/Username");
                sendErrorResponse("Invalid License check logs for more details", HttpServletResponse.SC_BAD_REQUEST, resp);
            }
        } else {
            LOGGER.error("Admin access required");
            sendErrorResponse("Admin Access Required", HttpServletResponse.SC_BAD_REQUEST, resp);
        }
    }

    /**
     * Non-admins get no body at all, only a debug log. The search parameter is trimmed before use,
     * so " dev " searches for "dev".
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        LOGGER.debug("Ajax call servlet doGet Called");

        if (userManager.getRemoteUserKey() != null && userManager.isAdmin(userManager.getRemoteUserKey())) {

            String search = StringUtils.trim(req.getParameter("search"));

            String action = req.getParameter("action");

            LOGGER.debug("Action:" + action + " userName:" + search);

            // The token is checked before dispatch, so a state-changing action with a missing or
            // wrong atl_token gets a 403 and never reaches its handler. The read-only actions skip
            // the check.
            if (!READ_ONLY_ACTIONS.contains(action) && !new SimpleXsrfTokenGenerator().validateToken(req, req.getParameter("atl_token"))) {
                LOGGER.error("Invalid XSRF token for action " + action);
                sendErrorResponse("Invalid XSRF Token", HttpServletResponse.SC_FORBIDDEN, resp);
                return;
            }

            // An action that passes the token check but matches no case below falls through the
            // switch, leaving the response empty.
            switch (action) {
                case "getUsers":
                    getUsers(search, resp);
                    break;
                case "fetchGroups":
                    fetchGroups(search, resp);
                    break;
                case "changeSortLastLoginButton":
                    changeSortLastLoginButton(req,resp);
                    break;
                case "bulkCreationGroup":
                    bulkCreationGroup(req, resp);
                    break;
                case "ChangeGroupManagementSelectedAction":
                    changeGroupManagementSelectedAction(req, resp);
                    break;
                case "changeGroupManagementCreationSelectedAction":
                    changeGroupManagementCreationSelectedAction(req, resp);
                    break;
                case "BulkDeletionGroup":
                    bulkDeletionGroup(req, resp);
                    break;
                // With a valid license this case writes nothing, leaving an empty response with
                // the default 200 status; only the invalid case returns 400 with the
                // Error_User_eval_License key.
                case "CheckEvalLicense":
                    if (settings.isLicenseValid() == false) {
                        LOGGER.error("Evaluation license found for app. Operations will be allowed for only 10 users");
                        try {
                            sendErrorResponse("Error_User_eval_License", HttpServletResponse.SC_BAD_REQUEST, resp);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                    break;
                case "regexTestingExcludeGroups":
                    showRegexTestForExcludeGroups(req, resp);
                    break;
                case "enableDebugLogs":
                    enableDebugLogs(req, resp);
                    break;
                case "downloadCrowdLogs":
                    downloadCrowdLogs(req,resp);
                    break;
            }
        } else {
            LOGGER.debug("Not an admin user");
        }
    }

    /**
     * Builds an HTML fragment, not JSON, for the regex test box. The escaped copies of regexp and
     * groupName are used only for the emptiness and blank checks, and the raw parameters go to
     * testRegexForExcludeGroups. Neither value is echoed into the output, which holds only fixed
     * text after a hidden empty div.
     */
    public void showRegexTestForExcludeGroups(HttpServletRequest request, HttpServletResponse response) throws IOException {
        StringBuilder output = new StringBuilder("<div style='display:none'>");
        String regexp = request.getParameter("regexp");
        String groupName = request.getParameter("groupName");
        Boolean result = Boolean.FALSE;

        regexp = StringEscapeUtils.escapeJavaScript(regexp);
        groupName = StringEscapeUtils.escapeJavaScript(groupName);

        // A value made only of spaces passes this check and is tested, but the isBlank check below
        // then shows the error box instead of the result; for example, regexp "  " yields TEST
        // FAILED with the blank-field message.
        if (StringUtils.isNotEmpty(regexp) && StringUtils.isNotEmpty(groupName)) {
            result = testRegexForExcludeGroups(request.getParameter("regexp"), request.getParameter("groupName"));
            LOGGER.debug(" Regex test result is :- " + result);
        }

        output.append("</div>");

        if (!StringUtils.isBlank(regexp) && !StringUtils.isBlank(groupName)) {
            if (StringUtils.isNotBlank(groupName)) {
                output.append("<div style='color: #3c763d;" + "background-color: #dff0d8; padding:2%;margin-bottom:20px;" + "text-align:center; border:1px solid #AEDB9A; font-size:18pt;'>Test Regex Result</div>");
                if (result == Boolean.TRUE) {
                    output.append("<table border=\"1\" style=\"width: 100%;\">\n" + "     <tbody><tr>\n" + "        <th>Result</th>\n" + "        <th>Description</th>\n" + "    </tr>\n" + "    <tr>\n" + "        <td align=\"center\" style=\"color:green;\">SUCCESS</td>\n" + "        <td align=\"center\">PATTERN FOUND</td>\n" + "    </tr>    \n" + "    </tbody></table>");
                } else {
                    output.append("<table border=\"1\" style=\"width: 100%;\">\n" + "     <tbody><tr>\n" + "        <th>Result</th>\n" + "        <th>Description</th>\n" + "    </tr>\n" + "    <tr>\n" + "        <td align=\"center\" style=\"color:red;\">FAILURE</td>\n" + "        <td align=\"center\">PATTERN NOT FOUND</td>\n" + "    </tr>    \n" + "    </tbody></table>");
                }
            }
        } else {
            // Each blank field adds its own list line, so when both fields are missing the box
            // shows two messages.
            output.append("<div style=\"color: #a94442;background-color: #f2dede;padding: 15px;" + "margin-bottom: 20px;text-align:center;border:1px solid #E6B3B2;font-size:18pt;\">" + "TEST FAILED" + "</div><div style=\"color: #a94442;font-size:14pt; margin-bottom:20px;\">Error message: <br> ");
            if (StringUtils.isBlank(regexp)) {
                output.append("<li>Regular Expression field can't left blank</li><br>");
            }
            if (StringUtils.isBlank(groupName)) {
                output.append("<li>Group Name field can't left blank</li><br>");
            }
            output.append("</div>");
        }
        // No status is set, so the default 200 applies; the fragment is sent as UTF-8 bytes.
        response.setContentType("text/html");
        response.getOutputStream().write(output.toString().getBytes("UTF-8"));
    }

    /**
     * Matches case-insensitively and accepts a match anywhere in the name, because find is used
     * rather than matches; e.g. "^adm" finds "Administrators" and "ops" finds "devops-team". An
     * invalid pattern throws inside compile, is logged and counts as not found.
     */
    private Boolean testRegexForExcludeGroups(final String regExp, final String groupname) {
        try {
            Pattern pattern = Pattern.compile(regExp, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(groupname);
            return matcher.find();
        } catch (Exception e) {
            LOGGER.error("Exception while applying regex on exclude group name...", e);
            return false;
        }
    }

    /**
     * BooleanUtils.toBoolean treats "true", "on" and "yes" (in any case) as true and anything
     * else, including a missing parameter, as false, so a missing value switches the logger back
     * to INFO. The level changes at once and is also saved in settings, and the reply is a quoted
     * JSON string.
     */
    private void enableDebugLogs(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        Boolean enableDebugLogs = BooleanUtils.toBoolean(req.getParameter("enableDebugLogs"));
        // Under log4j's hierarchy, the level set on this base-package logger applies to every
        // logger beneath it that sets no level of its own.
        org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger("com.lanvirio.usermanagement");
        if (enableDebugLogs) {
            log.setLevel(Level.DEBUG);
        } else {
            log.setLevel(Level.INFO);
        }
        settings.setEnableDebugLogs(enableDebugLogs);
        sendSuccessFullResponse(JSONObject.quote("Changes Successful"), resp);
    }

    /**
     * Streams atlassian-crowd.log from the logs folder under the local home as a download. Both
     * names are matched case-insensitively and the first match wins. Headers are set before the
     * copy, and any failure, such as no matching folder or file, is only logged, so the client
     * receives no error status.
     */
    private void downloadCrowdLogs(HttpServletRequest req, HttpServletResponse resp) {
        File dataFolder = new File(homeDirectoryService.getLocalHome());
        File logsFolder = null;
        File crowdLogsFile = null;
        try {
            for (File f : dataFolder.listFiles()) {
                if (f.isDirectory() && StringUtils.equalsIgnoreCase(f.getName(), "logs")) {
                    logsFolder = f;
                    break;
                }
            }
            for (File f : logsFolder.listFiles()) {
                if (f.isFile() && StringUtils.equalsIgnoreCase(f.getName(), "atlassian-crowd.log")) {
                    crowdLogsFile = f;
                    break;
                }
            }
            resp.setHeader("Content-Disposition", "attachment; filename=\"atlassian-crowd.log\"");
            resp.setHeader("Cache-Control", "max-age=0");
            resp.setHeader("Pragma", "");
            resp.setContentType("text/plain");
            FileUtils.copyFile(crowdLogsFile, resp.getOutputStream());
        } catch (Exception e) {
            LOGGER.error("Error in retrieving the Logs file");
        }
    }

    /**
     * Persists the sort-by-last-login flag; a selectedAction other than true, on or yes, including
     * a missing one, stores false.
     */
    private void changeSortLastLoginButton(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try {
            String selectedAction = req.getParameter("selectedAction");
            settings.setSortByLastLogin(BooleanUtils.toBoolean(selectedAction));
            sendSuccessFullResponse("Success", resp);
        } catch (Exception e) {
            LOGGER.error("Error while updating Sort By Last Login " + e.getMessage());
            sendErrorResponse("Error", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, resp);
        }
    }

    /**
     * Searches every directory for groups whose names start with search and merges the results.
     * The search "*" becomes an empty prefix, which fits every name. Each entry carries the name
     * as both id and text, e.g. {"results":[{"id":"dev","text":"dev"}]}.
     */
    private void fetchGroups(String search, HttpServletResponse resp) {
        LOGGER.debug("Ajax Servlet fetchGroup Called");
        try {
            if (StringUtils.equalsIgnoreCase(search, "*")) {
                search = "";
            }

            crowdService = ComponentLocator.getComponent(CrowdService.class);
            EntityQuery<Group> query = QueryBuilder
                    .queryFor(Group.class, EntityDescriptor.group())
                    .with(Restriction.on(GroupTermKeys.NAME).startingWith(search))
                    .returningAtMost(Integer.MAX_VALUE);
            List<Group> finalGroups = new ArrayList<>();
            List<Directory> allDirectories = directoryManager.findAllDirectories();
            for(Directory directory : allDirectories){
                List<Group> groups = directoryManager.searchGroups(directory.getId(), query);
                finalGroups.addAll(groups);
            }
            JSONObject data = new JSONObject();
            JSONArray resultArray = new JSONArray();
            Set<String> uniqueGroupNames = new HashSet<>();

            for (Group group : finalGroups) {
                String name = group.getName();

                // Only the first group seen for each name is kept; e.g. "dev" in directories 1 and
                // 2 yields one entry, taken from whichever directory findAllDirectories lists
                // first.
                if (!uniqueGroupNames.contains(name)) {
                    uniqueGroupNames.add(name);

                    Map<String, String> groupResultsMap = new HashMap<>();
                    groupResultsMap.put("id", name);
                    groupResultsMap.put("text", name);
                    resultArray.put(groupResultsMap);
                }
            }
            data.put("results", resultArray);
            sendSuccessFullResponse(data.toString(), resp);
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
     * Creates each ';'-separated group that does not yet exist in the chosen directory and reports
     * which groups were created and which already existed. StringUtils.split drops empty tokens,
     * so "a;;b;" gives ["a","b"]. Names are trimmed for the lookup and the creation.
     */
    private void bulkCreationGroup(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            LOGGER.debug("Bulk group Creation called");
            String groupsToAdd = request.getParameter("groupsToAdd");
            String[] groupNames = StringUtils.split(groupsToAdd.trim(), ";");
            String selectDirectory = request.getParameter("selectedDirectory");
            if (StringUtils.isNotBlank(selectDirectory)) {
                selectDirectory = selectDirectory.trim();
            }
            LOGGER.debug("selectDirectory : " + selectDirectory);
            LOGGER.debug("groupsToAdd : " + groupsToAdd + " : List : " + Arrays.toString(groupNames));
            // A lookup that throws is logged, and the method returns without writing a response
            // body.
            Directory directory = null;
            try {
                if (!selectDirectory.contains("directoryNotSelected") && selectDirectory != "") {
                    directory = directoryManager.findDirectoryByName(selectDirectory);
                }
            } catch (Exception exp) {
                LOGGER.error("Directory was not found:" + exp.getMessage());
                return;
            }
            // If no directory was chosen, directory is still null here, and the outer catch
            // answers 500 with "Error while creating groups".
            long directoryID = directory.getId();
            // The two lists are built in different formats: groupsCreated has no leading
            // separator, while groupsAlreadyExist starts with a comma, e.g. existing "x" and "y"
            // give ",x,y".
            String groupsAlreadyExist = "";
            String groupsCreated = "";
            LOGGER.debug(" directoryID : " + directoryID);
            try {
                for (String groupName : groupNames) {
                    if (groupName.length() > 0) {
                        Boolean groupExist = Boolean.FALSE;
                        try {
                            // Existence is decided only by whether this lookup throws; any
                            // exception, not just GroupNotFoundException, leads to an attempt to
                            // create the group.
                            directoryManager.findGroupByName(directoryID, groupName.trim());
                            groupExist = Boolean.TRUE;
                            LOGGER.debug("Group Exist :" + groupName);
                        } catch (Exception e) {
                            // group not found; it is created in the finally block
                        } finally {
                            // Creation runs in finally so it follows the swallowed lookup failure.
                            // If addGroup throws, the loop stops and the catch below logs it, and
                            // the names handled so far are still reported.
                            if (!groupExist) {
                                LOGGER.debug("Creating new Group with name : " + groupName);
                                GroupTemplate groupTemplate = new GroupTemplate(groupName.trim(), directoryID);
                                directoryManager.addGroup(directoryID, groupTemplate);
                                LOGGER.debug("Group added " + groupName);
                                // The untrimmed token is recorded; for input "a; b" both being
                                // new, groupsCreated becomes "a" and then "a,  b", with the space
                                // kept from " b".
                                if (groupsCreated.isEmpty()) {
                                    groupsCreated = groupName;
                                } else {
                                    groupsCreated = groupsCreated + ", " + groupName;
                                }
                            } else {
                                groupsAlreadyExist = groupsAlreadyExist + ',' + groupName.trim();
                            }
                        }

                    }
                }
            } catch (Exception e) {
                LOGGER.error("Error while creating groups : " + e.getMessage());
            }
            // The response is sent even when creation stopped early, listing only the names
            // handled before the failure.
            JSONObject data = new JSONObject();
            data.put("groupsAlreadyExist", groupsAlreadyExist);
            data.put("groupsCreated", groupsCreated);
            LOGGER.debug("Sending groups creation response :");
            sendSuccessFullResponse(data.toString(), response);
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            sendErrorResponse("Error while creating groups", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response);
        }
    }

    /**
     * Stores the raw selectedAction string without validation, so a missing parameter passes null
     * to the setter; any failure answers 500.
     */
    private void changeGroupManagementSelectedAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            String selectedAction = request.getParameter("selectedAction");
            settings.setUserManagementSelectedAction(selectedAction);
            sendSuccessFullResponse("Success", response);
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error("Group management selection :" + e.getMessage());
            sendErrorResponse("Error in Group management selection", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response);
        }
    }

    /**
     * Stores the raw CreationSelectedAction value as the creation selection and answers "Success";
     * a failure in the setter yields a 500.
     */
    private void changeGroupManagementCreationSelectedAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            String CreationSelectedAction = request.getParameter("CreationSelectedAction");
            settings.setCreationSelection(CreationSelectedAction);
            sendSuccessFullResponse("Success", response);
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorResponse("Error in Group creation selection", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response);
        }
    }

    /**
     * Returns the users found by commonUserUtils for the search string, in the same id/text shape
     * as fetchGroups, with each user's name as both id and text. Errors are only logged, so the
     * client gets no body.
     */
    private void getUsers(String searchString, HttpServletResponse resp) {
        try {
            List<UserTemplate> users = commonUserUtils.getAllUsers(searchString, false, false, 0L, 0);
            JSONObject data = new JSONObject();
            JSONArray resultArray = new JSONArray();
            for (UserTemplate user : users) {
                Map<String, Object> userResultsMap = new HashMap<>();
                userResultsMap.put("id", user.getName());
                userResultsMap.put("text", user.getName());
                resultArray.put(userResultsMap);
            }
            data.put("results", resultArray);
            sendSuccessFullResponse(data.toString(), resp);
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error("An error occurred while fetching users via Ajax calls", e);
        }
    }

    /**
     * Adds the user to each comma-separated group in order. Entries are not trimmed, so "dev, qa"
     * looks up " qa". Nothing is written on success; a body appears only when AddUserInGroup
     * reports a missing group, and any other exception stops the loop and is only printed.
     */
    private void AddGroupsInUser(Long directoryId, HttpServletRequest request, HttpServletResponse response) {
        String userName = request.getParameter("userName").trim();
        String GroupsList = request.getParameter("groupsToAdd").trim();
        LOGGER.debug("username: " + userName + " GroupList: " + GroupsList + " directoryId: " + directoryId);
        // An empty groupsToAdd is skipped by the isEmpty check below rather than by the split,
        // which would yield one empty entry.
        List<String> groupsToadd = new ArrayList<String>(Arrays.asList(GroupsList.split(",")));
        try {
            if (!GroupsList.isEmpty()) {
                for (String group : groupsToadd) {
                    AddUserInGroup(directoryId, group, userName, request, response);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the user only when they are not already a direct member, so a repeated request makes no
     * second add. A missing directory or user is only logged, while a missing group writes
     * "<group> Group does not exist in the directory" with status 500 and closes the stream.
     */
    private void AddUserInGroup(Long directoryId, String group, String userName, HttpServletRequest request, HttpServletResponse response) throws
            DirectoryPermissionException, OperationFailedException, ReadOnlyGroupException, MembershipAlreadyExistsException, IOException {
        try {
            LOGGER.debug("group to add is:" + group + "in directory: " + directoryId + " for use:" + userName);
            boolean isUserPresentInGroup = directoryManager.isUserDirectGroupMember(directoryId, userName, group);
            LOGGER.debug("is user already present in group: " + isUserPresentInGroup);
            if (!isUserPresentInGroup) {
                directoryManager.addUserToGroup(directoryId, userName, group);
                LOGGER.debug("group: " + group + " Added Successfully in user: " + userName);
            }
        } catch (DirectoryNotFoundException e) {
            LOGGER.error("directory with the given directoryId cannot be found.", e);
        } catch (GroupNotFoundException e) {
            LOGGER.error("Group does not exist in the directory", e);
            sendErrorResponseForUsers(group, "Group does not exist in the directory", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response);
        } catch (UserNotFoundException e) {
            LOGGER.error("User does not exist in the directory", e);
        }
    }

    /**
     * Removes the user from each comma-separated group, but when the user is a direct member of
     * crowd-administrators it refuses with Error_User_Is_Admin (500). That check uses the
     * directory from the request's own directoryId parameter. All exceptions are only logged, and
     * no success body is written.
     */
    private void RemoveGroupsFromUser(String action, HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Remove groups from user");
        String userName = request.getParameter("userName").trim();
        String GroupsList = request.getParameter("groupsToRemove").trim();
        Long directoryId = Long.valueOf(request.getParameter("directoryId").replaceAll(",", ""));
        LOGGER.debug("username: " + userName + " GroupList: " + GroupsList + " directoryId: " + directoryId);
        try {
            boolean isAdmin = directoryManager.isUserDirectGroupMember(directoryId, userName, "crowd-administrators");
            if (isAdmin && action.equals("RemoveGroupsFromUser")) {
                sendErrorResponse("Error_User_Is_Admin", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response);
                return;
            } else {
                if (!GroupsList.isEmpty()) {
                    List<String> groupsToRemove = new ArrayList<String>(Arrays.asList(GroupsList.split(",")));
                    LOGGER.debug("groups to remove :" + groupsToRemove);
                    for (String group : groupsToRemove) {
                        removeUserFromGroups(directoryId, userName, group, response);
                    }
                }
            }
            LOGGER.debug("Removed Groups Successfully of user: " + userName);
        } catch (Exception e) {
            LOGGER.error("error is: " + e);
        }
    }

    /**
     * Removes only a direct membership; if the user is not a direct member, nothing happens and
     * nothing is written. A missing user gives a 500 with a plain message; a missing group gives a
     * 500 with the body "<group> Error_Group_Not_Exists", e.g. "qa Error_Group_Not_Exists". Other
     * directory exceptions go to the caller.
     */
    public void removeUserFromGroups(Long directoryId, String username, String groupToRemove, HttpServletResponse response) throws
            MembershipNotFoundException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException, ReadOnlyGroupException, IOException {
        LOGGER.debug("Removing user from group" + groupToRemove);
        try {
            boolean isGroupPresent = directoryManager.isUserDirectGroupMember(directoryId, username, groupToRemove);
            if (isGroupPresent) {
                directoryManager.removeUserFromGroup(directoryId, username, groupToRemove);
                LOGGER.debug("removed user" + username + "from group: " + groupToRemove);
            }
        } catch (UserNotFoundException e) {
            LOGGER.debug(" user does not exist in the directory" + e);
            sendErrorResponse("user does not exist in the directory", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response);
        } catch (GroupNotFoundException e) {
            LOGGER.debug(groupToRemove + "group does not exist in the directory");
            sendErrorResponseForUsers(groupToRemove, "Error_Group_Not_Exists", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response);
        }
    }

    /**
     * Changes the user's active flag by copying the user into a UserTemplate, updating the
     * commonUserUtils cache and writing the copy back with updateUser. The success message is
     * built from the action, so "activate" reads "User u1 activated Successfully".
     */
    private void activateOrDeactivateUser(String userName, Long directoryId, String action, HttpServletResponse resp) throws IOException {
        try {
            // When the i18n text plugin.version is "1", each action is capped at 10, counted in
            // settings. The counter rises before the user lookup, so an attempt that later fails
            // or is refused still uses one up; with 9 deactivations recorded, the tenth passes and
            // stores 10, and the next gets the upgrade message.
            if (i18nHelper.getText("plugin.version").equals("1")) {
                if (action.equals("deactivate"))
                    if (settings.getUserDeactivatedCount() >= 10) {
                        sendErrorResponse("Please upgrade to premium license to unlock the full feature.", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, resp);
                        return;
                    } else {
                        settings.setUserDeactivatedCount(settings.getUserDeactivatedCount() + 1);
                    }

                if (action.equals("activate"))
                    if (settings.getUserActivatedCount() >= 10) {
                        sendErrorResponse("Please upgrade to premium license to unlock the full feature.", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, resp);
                        return;
                    } else {
                        settings.setUserActivatedCount(settings.getUserActivatedCount() + 1);
                    }
            }

            LOGGER.debug("Perform:" + action + " on:" + userName);
            // The UserTemplate built from the found user is the copy that gets changed and then
            // written back by updateUser.
            User user = directoryManager.findRemoteUserByName(directoryId, userName);
            UserTemplate userTemplate = new UserTemplate(user);
            LOGGER.debug("User Template name =" + userTemplate.getName());
            LOGGER.debug("User Template Display Name =" + userTemplate.getDisplayName());
            LOGGER.debug("User Template First Name =" + userTemplate.getFirstName());
            LOGGER.debug("User Template Last Name =" + userTemplate.getLastName());
            LOGGER.debug("User Template Email =" + userTemplate.getEmailAddress());

            // A direct crowd-administrators member cannot be deactivated, and a non-admin is. For
            // activate, an inactive user is activated and an already active one gets an "is
            // Active" success with no update. Admins can still be activated.
            boolean isAdmin = directoryManager.isUserDirectGroupMember(directoryId, userName, "crowd-administrators");
            if (isAdmin && action.equals("deactivate")) {
                sendErrorResponse("User " + userName + " is admin", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, resp);
                return;
            } else if (!isAdmin && action.equals("deactivate")) {
                userTemplate.setActive(false);
                commonUserUtils.handleCacheForActivateDeactivateUser(userTemplate.getName(), false);
            } else if (!userTemplate.isActive()) {
                userTemplate.setActive(true);
                commonUserUtils.handleCacheForActivateDeactivateUser(userTemplate.getName(), true);
            } else {
                sendSuccessFullResponse("User " + userName + " is Active", resp);
                return;
            }

            // Only the two branches that change the flag reach this write; a failure here is
            // answered by the catch below with a 500.
            directoryManager.updateUser(directoryId, userTemplate);
            sendSuccessFullResponse("User " + userName + " " + action + "d Successfully", resp);
        } catch (Exception e) {
            LOGGER.error("Cannot " + action + " user " + userName, e);
            sendErrorResponse("Failed to " + action + " user " + userName, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, resp);
        }
    }

    /**
     * Deletes each listed group from the directory named by selectedDirectory, with
     * settings.convertSelect2StringToList turning the parameter into names. A failed directory
     * lookup is only logged and leaves directory null, so the first deletion throws and the outer
     * catch answers 500. Groups removed before a failure stay removed, and an empty list succeeds
     * without touching any directory.
     */
    private void bulkDeletionGroup(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            String groupsToDelete = request.getParameter("groupsToDelete");
            String directoryName = request.getParameter("selectedDirectory");
            Directory directory = null;
            try {
                if (directoryName != "") {
                    directory = directoryManager.findDirectoryByName(directoryName);
                }
            } catch (Exception exp) {
                LOGGER.error("Directory was not found:" + exp.getMessage());
            }
            ArrayList<String> groupToDeleteList = settings.convertSelect2StringToList(groupsToDelete);
            for (String groupsName : groupToDeleteList) {
                LOGGER.debug("Deleting Group :" + groupsName);
                directoryManager.removeGroup(directory.getId(), groupsName);
            }
            sendSuccessFullResponse("Success", response);
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            sendErrorResponse("Error while deleting groups", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response);
        }
    }
    /**
     * Removes a user who is not a direct member of crowd-administrators. When plugin.version reads
     * "1", deletions are capped at 10, and the count rises before the admin check, so a refused
     * admin deletion still counts.
     */
    private void deleteUsers(String userName, Long directoryId, HttpServletResponse resp) throws IOException {
        try {
            LOGGER.debug("Deleting user:" + userName);

            if (i18nHelper.getText("plugin.version").equals("1")) {
                if (settings.getUserDeletedCount() >= 10) {
                    sendErrorResponse("Please upgrade to premium license to unlock the full feature.", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, resp);
                    return;
                } else {
                    settings.setUserDeletedCount(settings.getUserDeletedCount() + 1);
                }
            }

            boolean isAdmin = directoryManager.isUserDirectGroupMember(directoryId, userName, "crowd-administrators");

            if (isAdmin == false) {
                directoryManager.removeUser(directoryId, userName);
                // Runs only after removeUser returns, so a failed removal leaves the cache as it
                // was.
                commonUserUtils.handleCacheForDelete(userName);
                sendSuccessFullResponse("Successfully Deleted user " + userName, resp);
            } else {
                sendErrorResponse("User " + userName + " is admin", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, resp);
            }
        } catch (Exception e) {
            LOGGER.error("Error deleting user:" + userName, e);
            e.printStackTrace();
            sendErrorResponse("Error deleting user " + userName, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, resp);
        }
    }

    /**
     * Writes the group name, a space and the message as one plain-text body under a JSON content
     * type, e.g. "qa Error_Group_Not_Exists", then closes the stream.
     */
    private void sendErrorResponseForUsers(String group, String errorMessages,
                                           int errorCode, HttpServletResponse resp) throws IOException {
        resp.setContentType("application/json");
        resp.setStatus(errorCode);
        resp.getOutputStream().write(group.getBytes(StandardCharsets.UTF_8));
        resp.getOutputStream().write(" ".getBytes(StandardCharsets.UTF_8));
        resp.getOutputStream().write(errorMessages.getBytes(StandardCharsets.UTF_8));
        resp.getOutputStream().close();
    }

    /**
     * Sets the status before writing, then closes the stream to end the body. Messages are plain
     * text such as "Invalid Action", even though the content type is JSON.
     */
    private void sendErrorResponse(String errorMessages, int errorCode, HttpServletResponse resp) throws IOException {
        resp.setContentType("application/json");
        resp.setStatus(errorCode);
        resp.getOutputStream().write(errorMessages.getBytes(StandardCharsets.UTF_8));
        resp.getOutputStream().close();
    }

    /**
     * Always uses status 200. A null result leaves the body empty and the stream open. Callers
     * pass either a JSON document or plain text such as "Success".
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
