/*
 * Serves an admin-only AJAX endpoint for bulk user and group administration across the directories
 * known to the Crowd DirectoryManager. POST requests carry a JSON list of user name and directory
 * id pairs plus an action. doPost parses the pairs into an ordered map and hands it to a handler,
 * whose *Result helper applies the change to each user and returns lines of the form
 * "name;Success|Failure;message". GET requests dispatch on an action parameter to group search,
 * user search, bulk group creation and deletion, CSV export, regex testing and settings updates.
 * Trial licenses cap each kind of change at 50 through running counters kept in the settings
 * object, and most changes are recorded through storeAuditLogs with the caller's name and the
 * local host address.
 */
package com.lanvirio.usermanagement.servlet;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.permission.PermissionManager;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.group.InternalGroup;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONException;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginHandler;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;
import com.lanvirio.usermanagement.utils.CommonUserUtils;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no per-request state of its own besides the crowdService field. Counters, selections and
 * audit logs live in UserManagementPluginSettings or the plugin handler, so they are shared by
 * every request and every admin.
 */
public class AjaxCallServlet extends HttpServlet {

    private static final Logger LOGGER = LoggerFactory.getLogger(AjaxCallServlet.class);

    /**
     * Set by the constructor and replaced by the ComponentLocator lookup each time fetchGroups
     * runs. No other method here reads it.
     */
    private CrowdService crowdService;

    private UserManager userManager;
    private DirectoryManager directoryManager;
    private UserManagementPluginSettings settings;
    private CommonUserUtils commonUserUtils;
    private PermissionManager permissionManager;
    private UserManagementPluginHandler userManagementPluginHandler;

    /**
     * Takes every collaborator by injection. None is checked for null, so a missing one shows up
     * only when a handler that uses it runs.
     */
    public AjaxCallServlet(CommonUserUtils commonUserUtils,
                           UserManager userManager,
                           DirectoryManager directoryManager,
                           UserManagementPluginSettings settings, CrowdService crowdService,
                           PermissionManager permissionManager, UserManagementPluginHandler userManagementPluginHandler) {
        this.userManager = userManager;
        this.directoryManager = directoryManager;
        this.settings = settings;
        this.commonUserUtils = commonUserUtils;
        this.crowdService = crowdService;
        this.permissionManager = permissionManager;
        this.userManagementPluginHandler = userManagementPluginHandler;
    }

    /**
     * Runs the user-list actions in a fixed order: admin check, then parameter and license check,
     * then parsing of the user pairs, then dispatch on action.
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        LOGGER.debug("Ajax call servlet doPost Called");

        // Check if user is admin
        if (userManager.getRemoteUserKey() == null || !userManager.isAdmin(userManager.getRemoteUserKey())) {
            LOGGER.error("Admin access required");
            sendErrorResponse("Admin Access Required", HttpServletResponse.SC_BAD_REQUEST, resp);
            return;
        }

        String userNames = req.getParameter("userNames");
        String action = req.getParameter("action");

        // The license check runs only when both parameters are present, because || stops at the
        // first true operand. A missing userNames or action gets the same license message as a
        // failed check.
        if (userNames == null || action == null || !settings.checkLicenseValidation(resp)) {
            LOGGER.error("Invalid License/Username");
            sendErrorResponse("Invalid License check logs for more details", HttpServletResponse.SC_BAD_REQUEST, resp);
            return;
        }

        // userNames must hold JSON array text. Malformed text throws JSONException out of doPost
        // before any action runs.
        JSONArray jsonUsernames = new JSONArray(userNames);

        // Map of user name to the directory id sent alongside it
        Map<String, Long> userList = new LinkedHashMap<>();

        // Loop through the jsonUsername array
        IntStream.range(0, jsonUsernames.length())
                .mapToObj(jsonUsernames::optJSONArray)
                .filter(user -> user != null && user.length() >= 2) // Make sure you have both fields
                .forEach(user -> {
                    // Entries that are not arrays, or that have fewer than two items, are dropped
                    // by the filter above, and optLong gives 0 when the second item is not a
                    // number. Names are map keys, so a repeated name keeps its first position but
                    // takes the last directory id: [["alice",1],["bob",2],["alice",3]] gives
                    // alice→3, bob→2.
                    String userName = user.optString(0);
                    Long directoryId = user.optLong(1);

                    userList.put(userName, directoryId);
                });

        // Action names are case-sensitive. Each handler writes its own response, and an unknown
        // action gets a 400 "Invalid Action".
        switch (action) {
            case "activate":
            case "deactivate":
                activateOrDeactivateUser(userList, action, resp);
                break;
            case "delete":
                deleteUsers(userList, resp);
                break;
            case "RemoveGroupsFromUser":
                removeGroupsFromUser(userList, req, resp);
                break;
            case "AddGroupsInUser":
                addGroupsInUser(userList, req, resp);
                break;
            case "userAndGroupAction":
                userAndGroupAction(userList, req, resp);
                break;
            default:
                LOGGER.error("Invalid action");
                sendErrorResponse("Invalid Action", HttpServletResponse.SC_BAD_REQUEST, resp);
        }
    }

    /**
     * Serves the lookups and settings actions that the admin pages call by GET, dispatching on the
     * action parameter.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        LOGGER.debug("Ajax call servlet doGet Called");
        String search;
        // A caller who is not an admin falls through this branch with nothing written to the
        // response.
        if (userManager.getRemoteUserKey() == null || !userManager.isAdmin(userManager.getRemoteUserKey())) {
            LOGGER.debug("Not an admin user");

        } else {
            // Only the search term is trimmed. getUsers and fetchGroups are the only cases that
            // read it.
            search = StringUtils.trim(req.getParameter("search"));
            String action = req.getParameter("action");
            LOGGER.debug("Action:" + action + " userName:" + search);
            // Names are matched exactly. An unknown name reaches default and the response is left
            // empty.
            switch (action) {
                case "getUsers":
                    getUsers(search, resp);
                    break;
                case "fetchGroups":
                    fetchGroups(search, resp);
                    break;
                case "changeSortLastLoginButton":
                    changeSortLastLoginButton(req, resp);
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
                case "exportGroupsCsv":
                    // exportGroupsCsv declares checked directory exceptions. Anything that escapes
                    // it is only logged here, and no further reply is attempted.
                    try {
                        exportGroupsCsv(req, resp);
                    } catch (Exception e) {
                        LOGGER.error(e.getMessage());
                    }
                    break;
                case "regexTestingExcludeGroups":
                    showRegexTestForExcludeGroups(req, resp);
                    break;
                case "clearAuditLogs":
                    clearAuditLogs();
                    break;
                case "CheckEvalLicense":
                    // Nothing is written when checkLicenseValidation returns true, so the caller
                    // sees an empty 200. On false, the fixed code "Error_User_eval_License" goes
                    // back with status 400.
                    if(!settings.checkLicenseValidation(resp)){
                        LOGGER.error("Evaluation license found for app. Operations will be allowed for only 10 users");
                        try {
                            sendErrorResponse("Error_User_eval_License", 400, resp);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Turns the result lines from activateDeactivateUserResult into one JSON reply. Only
     * "deactivate" selects the deactivation message; any other action gets the activation message.
     * Any exception becomes a 500 with "Failed to <action> users".
     */
    private void activateOrDeactivateUser(Map<String, Long> userNames, String action, HttpServletResponse resp) throws IOException {
        try {
            List<String> actionResult = activateDeactivateUserResult(userNames, action);
            if (action.equals("deactivate")) {
                sendSuccessFullResponse("User Deactivation Process Executed Successfully", actionResult, resp);
            } else {
                sendSuccessFullResponse("User Activation Process Executed Successfully", actionResult, resp);
            }
        } catch (Exception e) {
            LOGGER.debug("Issue while perform : " + action + " : " + e);
            sendErrorResponse("Failed to " + action + " users", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, resp);
        }
    }

    //Show Regex result in UI
    public void showRegexTestForExcludeGroups(HttpServletRequest request, HttpServletResponse response) throws IOException {
        StringBuilder output = new StringBuilder("<div style='display:none'>");
        String regexp = request.getParameter("regexp");
        String groupName = request.getParameter("groupName");
        Boolean result = Boolean.FALSE;
        // The match runs only when both fields are non-empty, while the branch below uses isBlank.
        // For a whitespace-only field the match still runs, but the reply takes the failure branch
        // and the match result is not shown.
        if (StringUtils.isNotEmpty(regexp) && StringUtils.isNotEmpty(groupName)) {
            result = testRegexForExcludeGroups(regexp, groupName);
            LOGGER.debug(" Regex test result is :- " + result);
        }
        output.append("</div>");
        if (StringUtils.isBlank(regexp) || StringUtils.isBlank(groupName)) {
            output.append("<div style=\"color: #a94442;background-color: #f2dede;padding: 15px;margin-bottom: 20px;text-align:center;border:1px solid #E6B3B2;font-size:18pt;\">TEST FAILED</div>" +
                    "<div style=\"color: #a94442;font-size:14pt; margin-bottom:20px;\">Error message: <br> ");
            if (StringUtils.isBlank(regexp)) {
                output.append("<li>Regular Expression field can't left blank</li><br>");
            }
            if (StringUtils.isBlank(groupName)) {
                output.append("<li>Group Name field can't left blank</li><br>");
            }
            output.append("</div>");

        } else if (StringUtils.isNotBlank(groupName)) {
            output.append("<div style='color: #3c763d;background-color: #dff0d8; padding:2%;margin-bottom:20px;text-align:center; border:1px solid #AEDB9A; font-size:18pt;'>Test Regex Result</div>" );
            // Identity comparison holds because testRegexForExcludeGroups returns autoboxed
            // booleans, which are the cached Boolean.TRUE and Boolean.FALSE. Reaching this branch
            // means both fields were non-blank, so the test has run.
            if (result == Boolean.TRUE) {
                output.append("<table border=\"1\" style=\"width: 100%;\">\n" +
                        "     <tbody><tr>\n" +
                        "        <th>Result</th>\n" +
                        "        <th>Description</th>\n" +
                        "    </tr>\n" +
                        "    <tr>\n" +
                        "        <td align=\"center\" style=\"color:green;\">SUCCESS</td>\n" +
                        "        <td align=\"center\">PATTERN FOUND</td>\n" +
                        "    </tr>    \n" +
                        "    </tbody></table>");
            } else {
                output.append("<table border=\"1\" style=\"width: 100%;\">\n" +
                        "     <tbody><tr>\n" +
                        "        <th>Result</th>\n" +
                        "        <th>Description</th>\n" +
                        "    </tr>\n" +
                        "    <tr>\n" +
                        "        <td align=\"center\" style=\"color:red;\">FAILURE</td>\n" +
                        "        <td align=\"center\">PATTERN NOT FOUND</td>\n" +
                        "    </tr>    \n" +
                        "    </tbody></table>");
            }
        }
        // The bytes go straight to the output stream, which this method does not close.
        response.setContentType("text/html");
        response.getOutputStream().write(output.toString().getBytes("UTF-8"));
    }

    //Applying on groupName
    private Boolean testRegexForExcludeGroups(String regExp, String groupname) {
        try {
            Pattern pattern = Pattern.compile(regExp, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(groupname);
            return matcher.find();    //pattern found
        } catch (Exception e) {
            LOGGER.error("Exception while applying regex on exclude group name...", e);
            return false;  // invalid pattern
        }
    }


    /**
     * Stores the sort-by-last-login flag from selectedAction. BooleanUtils.toBoolean maps "true",
     * "yes", "on" and similar words, in any case, to true, and everything else, including null, to
     * false. For example, "Yes" gives true and a missing parameter gives false.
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
     * Feeds the group picker. A prefix query on group name runs against each directory, the
     * results are merged in directory order and de-duplicated by name, and the reply is
     * {"results":[{"id":name,"text":name},...]}.
     */
    private void fetchGroups(String search, HttpServletResponse resp) {
        LOGGER.debug("Ajax Servlet fetchGroup Called");
        try {
            // A lone "*" becomes the empty term, so it returns the same list as an empty search. A
            // null term is turned into "" by defaultString below.
            if (StringUtils.equalsIgnoreCase(search, "*")) {
                search = "";
            }

            crowdService = ComponentLocator.getComponent(CrowdService.class);

            // Query for the groups whose name starts with the search term (all groups for an empty term)
            EntityQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group())
                    .with(Restriction.on(GroupTermKeys.NAME).startingWith(StringUtils.defaultString(search)))
                    .returningAtMost(Integer.MAX_VALUE);
            // Each directory is searched separately through DirectoryManager, so a group that
            // exists in two directories appears twice in this list until the name set below drops
            // the later copy.
            List<Group> finalGroups = new ArrayList<>();
            List<Directory> allDirectories = directoryManager.findAllDirectories();

            // Iterate through each directory and find groups
            for (Directory directory : allDirectories) {
                List<Group> groups = directoryManager.searchGroups(directory.getId(), query);
                finalGroups.addAll(groups);
            }

            // Create a JSON object to hold the results
            JSONObject data = new JSONObject();
            JSONArray resultArray = new JSONArray();
            Set<String> uniqueGroupNames = new HashSet<>();

            // Iterate through the found groups
            for (Group group : finalGroups) {
                String groupName = group.getName();
                // Set.add returns false for a name already seen, so only the first occurrence in
                // findAllDirectories order is kept. For example, "devs" in directories 1 and 3
                // yields a single entry.
                if (uniqueGroupNames.add(groupName)) { // Check for duplicates
                    JSONObject groupObj = new JSONObject();
                    groupObj.put("id", groupName);
                    groupObj.put("text", groupName);
                    resultArray.put(groupObj);
                }
            }
            // Add the group results to the JSON object
            data.put("results", resultArray);
            // Send the JSON response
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
     * Creates the ';'-separated groups from groupsToAdd in one directory chosen by name. Replies
     * with {"groupsAlreadyExist":...,"groupsCreated":...} built from the names processed.
     */
    private void bulkCreationGroup(HttpServletRequest request, HttpServletResponse response) throws IOException {

        try {
            LOGGER.debug("Bulk group Creation called");
            String groupsToAdd = request.getParameter("groupsToAdd");
            // StringUtils.split treats a run of ';' as one separator and drops empty tokens, so
            // "a; b;;c" gives "a", " b", "c". Tokens are trimmed only at lookup and creation. A
            // missing groupsToAdd throws at trim, and the outer catch only logs it, with no reply.
            String[] groupNames = StringUtils.split(groupsToAdd.trim(), ";");
            String selectDirectory = request.getParameter("selectedDirectory");
            if (StringUtils.isNotBlank(selectDirectory)) {
                selectDirectory = selectDirectory.trim();
            }
            LOGGER.debug("selectDirectory : " + selectDirectory);
            LOGGER.debug("groupsToAdd : " + groupsToAdd + " : List : " + Arrays.toString(groupNames));

            Directory directory = null;
            try {

                // The "directoryNotSelected" marker leaves directory null. A lookup that throws is
                // logged and ends the request with no reply.
                if (!selectDirectory.contains("directoryNotSelected") && selectDirectory != "") {
                    directory = directoryManager.findDirectoryByName(selectDirectory);
                }
            } catch (Exception exp) {
                LOGGER.error("Directory was not found:" + exp.getMessage());
                return;
            }
            // Every group below is looked up and created under this one directory id.
            long directoryID = directory.getId();
            String groupsAlreadyExist = "";
            String groupsCreated = "";
            LOGGER.debug(" directoryID : " + directoryID);
            // The audit entries record this server's local address, not the caller's.
            InetAddress ip = InetAddress.getLocalHost();

            try {
                for (String groupName : groupNames) {
                    if (groupName.length() > 0) {
                        Boolean groupExist = Boolean.FALSE;
                        try {
                            // findGroupByName signals absence by throwing, so reaching the next
                            // line means the group exists. The empty catch leaves groupExist
                            // false, and the finally block does the work in both cases.
                            directoryManager.findGroupByName(directoryID, groupName.trim());
                            groupExist = Boolean.TRUE;
                            LOGGER.debug("Group Exist :" + groupName);

                        } catch (Exception e) {
                            // Group not found in the directory; it is created below
                        } finally {
                            if (!groupExist) {
                                // The created-groups counter is raised before addGroup. If
                                // addGroup throws, the count has already grown, and the exception
                                // leaves the finally block for the catch around the loop, so the
                                // remaining names are not processed.
                                settings.setCreatedGroupsCount(settings.getCreatedGroupsCount() + 1);
                                LOGGER.debug("Creating new Group with name : " + groupName);
                                GroupTemplate groupTemplate = new GroupTemplate(groupName.trim(), directoryID);
                                directoryManager.addGroup(directoryID, groupTemplate);
                                LOGGER.debug("Group added " + groupName);
                                // Created names are joined with ", " using the untrimmed token, so
                                // "a" then " b" gives "a,  b".
                                if (groupsCreated.isEmpty()) {
                                    groupsCreated = groupName;
                                } else {
                                    groupsCreated = groupsCreated + ", " + groupName;
                                }

                                userManagementPluginHandler.storeAuditLogs(userManager.getRemoteUser().getUsername(), ip.getHostAddress(), "Group Created", "Group created :"+groupName, "Success");
                            } else {
                                // Each existing name is trimmed and appended after a comma,
                                // including the first, so existing "x" and "y" give ",x,y".
                                groupsAlreadyExist = groupsAlreadyExist + "," + groupName.trim();
                                userManagementPluginHandler.storeAuditLogs(userManager.getRemoteUser().getUsername(), ip.getHostAddress(), "Group Created", "Group Already Exist :"+groupName, "Error");
                            }

                        }

                    }
                }
            } catch (Exception e) {
                // A failure here ends the loop but still falls through, so the reply lists only
                // the names handled before it.
                LOGGER.error("Error while creating groups : " + e.getMessage());
            }
            JSONObject data = new JSONObject();
            data.put("groupsAlreadyExist", groupsAlreadyExist);
            data.put("groupsCreated", groupsCreated);
            LOGGER.debug("Sending groups creation response :");
            sendSuccessFullResponse(data.toString(), response);

        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
    }

    /**
     * Saves selectedAction exactly as received, with no checks. The reply is the plain word
     * "Success" under a JSON content type.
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
     * Follows the same pattern for the group-creation selection, which it reads from the
     * CreationSelectedAction parameter.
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
     * Feeds the user picker with {"results":[{"id":name,"text":name},...]} built from
     * commonUserUtils.getAllUsers. The search term is passed on as received, so it may be null or
     * "*". Errors are logged and leave the response empty.
     */
    private void getUsers(String searchString, HttpServletResponse resp) {
        try {
            LOGGER.debug("Fetching all users...");
            List<UserTemplate> users = commonUserUtils.getAllUsers(searchString, false, false, 0L, 0);

            JSONObject data = new JSONObject();

            JSONArray resultArray = new JSONArray();
            for (UserTemplate user : users) {
                Map<String, Object> userResultsMap = new HashMap<>();

                // Id is also same as user name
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
     * Deletes the groups listed in groupsToDelete from one directory chosen by name. Only the
     * trial-limit case writes a reply.
     */
    private void bulkDeletionGroup(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The limit is 50 for license types containing "TRIAL" and unbounded otherwise, checked
        // against the running total in settings. For example, with 48 deletions already recorded,
        // a request for five groups deletes two and then answers "Trial_limit_exceeded".
        int userLimit = settings.getLicenseType().contains("TRIAL") ? 50 : Integer.MAX_VALUE;
        try {
            String groupsToDelete = request.getParameter("groupsToDelete");
            String directoryName = request.getParameter("selectedDirectory");
            InetAddress ip = InetAddress.getLocalHost();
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
                // This is a substring test, so every name containing "crowd-administrators" is
                // skipped, with neither a result nor an audit entry.
                if (!groupsName.contains("crowd-administrators")) {
                    if (settings.getDeletedGroupsCount() < userLimit) {
                        // A null directory from a failed lookup makes this call throw. The outer
                        // catch logs the message and the remaining groups are not processed.
                        directoryManager.removeGroup(directory.getId(), groupsName);
                        // The audit entry and the counter follow removeGroup, so a removal that
                        // throws is not counted.
                        userManagementPluginHandler.storeAuditLogs(userManager.getRemoteUser().getUsername(), ip.getHostAddress(), "Group Deleted", "Deleting group :"+groupsName, "Success");
                        settings.setDeletedGroupsCount(settings.getDeletedGroupsCount() + 1);
                    } else  {
                        LOGGER.error("Please upgrade to premium license to unlock the full feature.");
                        sendErrorResponse("Trial_limit_exceeded", 400, response);
                        userManagementPluginHandler.storeAuditLogs(userManager.getRemoteUser().getUsername(), ip.getHostAddress(), "Group Deleted", " Can not delete group with administrator access :"+groupsName, "Error Logs");
                    }

                }
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
    }

    /**
     * Wraps deleteUserResult in one JSON reply. Only IOException is turned into a 500 here; other
     * exceptions leave the method.
     */
    private void deleteUsers(Map<String, Long> userNames, HttpServletResponse resp) throws IOException {
        try {
            List<String> actionResult = deleteUserResult(userNames);
            sendSuccessFullResponse("User Deletion Executed Successfully", actionResult, resp);
        } catch (IOException e) {
            LOGGER.debug("Issue while perform deletion : " + e);
            sendErrorResponse("Failed to delete users", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, resp);
        }
    }




    /**
     * Reads the group names from the request, then has removeGroupsFromUserResult take each listed
     * user out of each group.
     */
    private void removeGroupsFromUser(Map<String, Long> userNames, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try {
            // Extract all selected groups from the form parameters by checking their key
            String[] groupsToRemove = req.getParameterValues("groupsToRemove");

            // Group names are read three ways in turn: repeated groupsToRemove values, then
            // repeated groupsToRemove[] values, then one comma-separated groupsToRemove string.
            // The first non-empty result is used.
            if (groupsToRemove == null || groupsToRemove.length == 0) {
                groupsToRemove = req.getParameterValues("groupsToRemove[]");
            }

            if (groupsToRemove == null || groupsToRemove.length == 0) {
                String rawGroups = req.getParameter("groupsToRemove");
                if (org.apache.commons.lang3.StringUtils.isNotBlank(rawGroups)) {
                    // The split pieces are not trimmed, so "a, b" yields "a" and " b".
                    groupsToRemove = rawGroups.split(",");
                }
            }

            // With no group names at all, the request ends in a 400 before any user is touched.
            if(groupsToRemove == null || groupsToRemove.length == 0){
                LOGGER.error("Operation failed: No groups found in the request parameters to be removed.");
                sendErrorResponse("No groups selected for removal.", HttpServletResponse.SC_BAD_REQUEST, resp);
                return;
            }

            List<String> actionResult = removeGroupsFromUserResult(userNames, groupsToRemove);
            sendSuccessFullResponse("The 'Remove from Group' action was successfully executed", actionResult, resp);
        } catch (Exception e) {
            // The exception message is included in the text of the 500 reply.
            sendErrorResponse("Failed to remove users from the group: " + e.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR, resp);
        }
    }

    /**
     * Mirrors removeGroupsFromUser for adding. It uses the same three-way lookup on groupsToAdd
     * and the same 400 when none are found, then addGroupsInUserResult does the work for each
     * user.
     */
    private void addGroupsInUser(Map<String, Long> userNames, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try {
            String[] groupList = req.getParameterValues("groupsToAdd");
            if (groupList == null || groupList.length == 0) {
                groupList = req.getParameterValues("groupsToAdd[]");
            }

            // String fallback
            if (groupList == null || groupList.length == 0) {
                String rawGroups = req.getParameter("groupsToAdd");
                if (org.apache.commons.lang3.StringUtils.isNotBlank(rawGroups)) {
                    groupList = rawGroups.split(",");
                }
            }

            // If no groups were provided, send an error and stop the operation.
            if (groupList == null || groupList.length == 0) {
                LOGGER.error("Operation failed: No groups found in the request parameters to be added.");
                sendErrorResponse("No groups selected. Please select at least one group.", HttpServletResponse.SC_BAD_REQUEST, resp);
                return;
            }

            // Add the users to the selected groups.
            List<String> actionResult = addGroupsInUserResult(userNames, groupList);
            sendSuccessFullResponse("The 'Add User to Group' action was successfully executed", actionResult, resp);
        } catch (Exception e) {
            sendErrorResponse("Failed to Add users to the group: " + e.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR, resp);
        }
    }

    /**
     * Runs an optional user action and an optional group action in one request, and returns their
     * result lines together with the user lines first.
     */
    private void userAndGroupAction(Map<String, Long> userNames, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String userAction = req.getParameter("userAction");
        String groupAction = req.getParameter("groupAction");

        // selectedGroup is read with the same three-way lookup as in the single-action handlers,
        // before either action runs.
        String[] selectedGroup = req.getParameterValues("selectedGroup");
        if (selectedGroup == null || selectedGroup.length == 0) {
            selectedGroup = req.getParameterValues("selectedGroup[]");
        }

        //String fallback
        if (selectedGroup == null || selectedGroup.length == 0) {
            String rawGroups = req.getParameter("selectedGroup");
            if (org.apache.commons.lang3.StringUtils.isNotBlank(rawGroups)) {
                selectedGroup = rawGroups.split(",");
            }
        }

        try {
            List<String> resultList = new ArrayList<>();

            // Both parameters must be present, even when one holds a value no case matches.
            // Otherwise nothing runs and an empty result list still comes back under the success
            // message.
            if ((userAction != null) && (groupAction != null)) {
                switch (userAction) {
                    case "activate":
                    case "deactivate":
                        // These are the same helpers the single-action handlers use, so trial
                        // counters and audit entries behave the same way.
                        resultList = activateDeactivateUserResult(userNames, userAction);
                        break;
                    case "delete":
                        resultList = deleteUserResult(userNames);
                        break;
                    default:
                        LOGGER.debug("No option for user action has been selected.");
                }

                switch (groupAction) {
                    case "Remove Groups from User":
                        // This check comes after the user action above has already been applied,
                        // so a 400 here can follow real activations or deletions.
                        if (selectedGroup == null || selectedGroup.length == 0) {
                            LOGGER.error("Operation failed: No groups found in the request parameters to be removed.");
                            sendErrorResponse("No groups selected for removal.", HttpServletResponse.SC_BAD_REQUEST, resp);
                            return;
                        }
                        else {
                            // Stream.concat keeps the user-action lines ahead of the group lines.
                            // For example, "alice;Success;Deactivated Successfully" is followed by
                            // one line for each group.
                            resultList = Stream.concat(resultList.stream(), removeGroupsFromUserResult(userNames, selectedGroup).stream()).collect(Collectors.toList());
                        }
                        break;
                    case "Add Groups to the User":
                        if (selectedGroup == null || selectedGroup.length == 0) {
                            LOGGER.error("Operation failed: No groups found in the request parameters to be added.");
                            sendErrorResponse("No groups selected. Please select at least one group.", HttpServletResponse.SC_BAD_REQUEST, resp);
                            return;
                        }
                        else {
                            resultList = Stream.concat(resultList.stream(), addGroupsInUserResult(userNames, selectedGroup).stream()).collect(Collectors.toList());
                        }
                        break;
                    default:
                        LOGGER.debug("No option for group action has been selected.");
                }
            }

            sendSuccessFullResponse("Both User and Group action was successfully executed", resultList, resp);
        } catch (IOException e) {
            sendErrorResponse("Failed to Execute Both User and Group Action", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, resp);
        }
    }

    //Getting Result of Activate and Deactivate User
    private List<String> activateDeactivateUserResult(Map<String, Long> userList, String action) throws UnknownHostException {
        // Activations and deactivations have separate running totals in settings. A user already
        // in the requested state uses no count but still gets a failure line and an Error audit
        // entry.
        int userLimit = settings.getLicenseType().contains("TRIAL") ? 50 : Integer.MAX_VALUE;
        InetAddress ip = InetAddress.getLocalHost();

        List<String> actionResult = new ArrayList<>();
        for (Map.Entry<String, Long> entry : userList.entrySet()) {
            String userName = entry.getKey();
            Long directoryId = entry.getValue();

            User user = null;
            try {
                // findRemoteUserByName loads the current record. The UserTemplate copy below is
                // what gets changed and written back through updateUser.
                user = directoryManager.findRemoteUserByName(directoryId, userName);
            } catch (Exception e) {
                LOGGER.debug("Issue while fetching user : " + userName + " from directory : " + e);
                actionResult.add(userName + ";Failure;Unable to fetch User From Directory");
                continue;
            }

            UserTemplate userTemplate = new UserTemplate(user);
            Boolean isAdmin = false;

            try {
                // A user counts as an admin only by direct membership in the group
                // "crowd-administrators" within that user's own directory. If the check fails, the
                // user is skipped with "Operation failed".
                isAdmin = directoryManager.isUserDirectGroupMember(directoryId, userName, "crowd-administrators");
            } catch (Exception e) {
                LOGGER.debug("Issue while fetching admin details for user: " + userName + " : " + e);
                actionResult.add(userName + ";Failure;Operation failed");
                continue;
            }

            // Admins are never deactivated. They get "User is Admin" and no audit entry.
            if (isAdmin && action.equals("deactivate")) {
                actionResult.add(userName + ";Failure;User is Admin");
                continue;
            }

            if (!isAdmin && action.equals("deactivate")) {
                // Under a trial license, with 49 deactivations recorded, the next active user is
                // deactivated and the count becomes 50. Every later non-admin then gets the
                // trial-limit line.
                if (settings.getUserDeactivatedCount() < userLimit) {
                    if (userTemplate.isActive()) {
                        userTemplate.setActive(false);
                        try {
                            directoryManager.updateUser(directoryId, userTemplate);

                            userManagementPluginHandler.storeAuditLogs(
                                    userManager.getRemoteUser().getUsername(),
                                    ip.getHostAddress(),
                                    "User Deactivated",
                                    "Deactivated user: " + userName,
                                    "Success");
                            // The count rises only after updateUser and the audit entry succeed,
                            // so a failed update leaves it unchanged.
                            settings.setUserDeactivatedCount(settings.getUserDeactivatedCount() + 1);
                            LOGGER.debug("User : " + userName + " is deactivate successfully");
                            actionResult.add(userName + ";Success;Deactivated Successfully");
                        } catch (Exception e) {
                            LOGGER.error("Issue while updating user's detail in directory for the user : " + userName + " : " + e);
                            actionResult.add(userName + ";Failure;Failed to update user’s details.");
                            continue;
                        }
                    } else {
                        actionResult.add(userName + ";Failure;Already Deactivated");
                        userManagementPluginHandler.storeAuditLogs(
                                userManager.getRemoteUser().getUsername(),
                                ip.getHostAddress(),
                                "User Deactivated",
                                "User are already deactivated: " + userName,
                                "Error");
                    }

                } else {
                    LOGGER.error(userName + ";Failure;Trial limit exceeded for deactivation");
                    actionResult.add(userName + ";Failure;Trial limit exceeded for deactivations");
                    userManagementPluginHandler.storeAuditLogs(
                            userManager.getRemoteUser().getUsername(),
                            ip.getHostAddress(),
                            "User Deactivated",
                            "Trial limit exceeded for deactivations",
                            "Error");
                }

            } else {
                // This branch also handles admins. The activation total is checked first, and only
                // inactive users are updated.
                if (settings.getUserActivatedCount() < userLimit) {
                    if (!userTemplate.isActive()) {
                        userTemplate.setActive(true);
                        try {
                            directoryManager.updateUser(directoryId, userTemplate);
                            // Here the count rises before the audit entry is written, but still
                            // only after updateUser has returned.
                            settings.setUserActivatedCount(settings.getUserActivatedCount() + 1);
                            actionResult.add(userName + ";Success;Activated Successfully");
                            userManagementPluginHandler.storeAuditLogs(
                                    userManager.getRemoteUser().getUsername(),
                                    ip.getHostAddress(),
                                    "User Activated",
                                    "Activated user: " + userName,
                                    "Success");
                        } catch (Exception e) {
                            LOGGER.error("Issue while updating user's detail in directory for the user : " + userName + " : " + e);
                            actionResult.add(userName + ";Failure;Failed to update user’s details.");
                            continue;
                        }
                    } else {
                        actionResult.add(userName + ";Failure;Already Activated");
                        userManagementPluginHandler.storeAuditLogs(
                                userManager.getRemoteUser().getUsername(),
                                ip.getHostAddress(),
                                "User Activated",
                                "User are already activated: " + userName,
                                "Error");
                    }

                } else {
                    actionResult.add(userName + ";Failure;Trial limit exceeded for activations");
                    LOGGER.error(userName + ";Failure;Trial limit exceeded for activations");
                    userManagementPluginHandler.storeAuditLogs(
                            userManager.getRemoteUser().getUsername(),
                            ip.getHostAddress(),
                            "User Activated",
                            "Trial limit exceeded for deactivations",
                            "Error");
                }
            }
        }
        return actionResult;
    }

    //Getting Result of User Deletion
    private List<String> deleteUserResult( Map<String, Long> userList) throws UnknownHostException {
        InetAddress ip = InetAddress.getLocalHost();
        int userLimit = settings.getLicenseType().contains("TRIAL") ? 50 : Integer.MAX_VALUE;
        List<String> actionResult = new ArrayList<>();
        for (Map.Entry<String, Long> entry : userList.entrySet()) {
            String userName = entry.getKey();
            Long directoryId = entry.getValue();
            boolean isAdmin = false;

            try {
                // Uses the same direct-membership admin test as activation. If the test throws,
                // the user gets "Operation failed" and is skipped.
                isAdmin = directoryManager.isUserDirectGroupMember(directoryId, userName, "crowd-administrators");
            } catch (Exception e) {
                LOGGER.debug("Issue while fetching admin details for user: " + userName + " : " + e);
                actionResult.add(userName + ";Failure;Operation failed");
                continue;
            }

            if (!isAdmin) {
                // The trial cap of 50 applies to the running total of deletions. The count rises
                // only after removeUser returns, so failed removals are not counted.
                if (settings.getUserDeletedCount() < userLimit) {
                    try {
                        directoryManager.removeUser(directoryId, userName);
                        settings.setUserDeletedCount(settings.getUserDeletedCount() + 1);

                        // Success message
                        actionResult.add(userName + ";Success;User deleted successfully.");

                        userManagementPluginHandler.storeAuditLogs(
                                userManager.getRemoteUser().getUsername(),
                                ip.getHostAddress(),
                                "User Deleted",
                                " User deleted: " + userName,
                                "Success"
                        );
                    } catch (Exception e) {
                        LOGGER.debug("Issue while Deleting user: " + userName + " : " + e);
                        actionResult.add(userName + ";Failure;Operation failed");
                    }
                } else {
                    actionResult.add(userName + ";Failure;Trial limit exceeded for deletions");
                    LOGGER.error(userName + ";Failure;Trial limit exceeded for deletions");
                    userManagementPluginHandler.storeAuditLogs(
                            userManager.getRemoteUser().getUsername(),
                            ip.getHostAddress(),
                            "User Deleted",
                            "Operation failed: Trial limit exceeded for deletions",
                            "Error Logs"
                    );
                }
            } else {
                actionResult.add(userName + ";Failure;User is Admin");
                userManagementPluginHandler.storeAuditLogs(
                        userManager.getRemoteUser().getUsername(),
                        ip.getHostAddress(),
                        "User Deleted",
                        "Operation failed: " + userName + " is Admin",
                        "Error"
                );
            }
        }
        return actionResult;
    }

    /**
     * For each non-admin user, removes direct membership in every listed group. It usually returns
     * one line per group, or one line for the user when the user is skipped.
     */
    private List<String> removeGroupsFromUserResult(Map<String, Long> userList, String[] groupsToRemove ) throws UnknownHostException {
        int userLimit = settings.getLicenseType().contains("TRIAL") ? 50 : Integer.MAX_VALUE;
        InetAddress ip = InetAddress.getLocalHost();
        List<String> actionResult = new ArrayList<>();

        for (Map.Entry<String, Long> entry : userList.entrySet()) {
            String username = entry.getKey();
            Long directoryId = entry.getValue();
            boolean isAdmin = false;

            try {
                isAdmin = directoryManager.isUserDirectGroupMember(directoryId, username, "crowd-administrators");
            } catch (Exception e) {
                LOGGER.debug("Issue while fetching admin details for user: " + username + " : " + e);
                actionResult.add(username + ";Failure;Operation failed");
                continue;
            }

            if (!isAdmin) {
                // The trial counter counts users, not groups. It rises once per user before any
                // group is touched, so three users with four groups each add three, even if every
                // removal fails.
                if (settings.getUsersRemovedFromGroupCount() < userLimit) {
                    settings.setUsersRemovedFromGroupCount(settings.getUsersRemovedFromGroupCount() + 1);

                    if (groupsToRemove != null) {
                        for (String group : groupsToRemove) {

                            boolean isGroupPresent = false;
                            try {
                                // If this check throws, a failure line is added and isGroupPresent
                                // stays false, so the user also gets the "User not found in group"
                                // line below for the same group.
                                isGroupPresent = directoryManager.isUserDirectGroupMember(directoryId, username, group);
                            } catch (Exception e) {
                                actionResult.add(username + ";Failure;Unable to fetch group details for user in group: " + group);
                            }

                            if (isGroupPresent) {
                                try {
                                    directoryManager.removeUserFromGroup(directoryId, username, group);
                                    actionResult.add(username + ";Success;User successfully removed from group: " + group);
                                    userManagementPluginHandler.storeAuditLogs(
                                            userManager.getRemoteUser().getUsername(),
                                            ip.getHostAddress(),
                                            "Removed from Group",
                                            username + " successfully removed from group: " + group,
                                            "Success");
                                    LOGGER.debug("removed user" + username +"from group: " + group);
                                } catch (Exception e) {
                                    LOGGER.debug("Issue while removing user " + username + " from group " + group + " : " + e);
                                    actionResult.add(username + ";Failure;Unable to Remove the group. Please check the logs for more details.");
                                    userManagementPluginHandler.storeAuditLogs(
                                            userManager.getRemoteUser().getUsername(),
                                            ip.getHostAddress(),
                                            "Removed from Group",
                                            username + " failed to remove from group: " + group,
                                            "Error");
                                }
                            } else {
                                userManagementPluginHandler.storeAuditLogs(
                                        userManager.getRemoteUser().getUsername(),
                                        ip.getHostAddress(),
                                        "Removed from Group",
                                        username + " User not found in group: " + group,
                                        "Error");
                                actionResult.add(username + ";Failure;User not found in group: " + group);
                            }
                        }
                    } else {
                        actionResult.add(username + ";Failure;Groups not selected");
                    }
                } else {
                    actionResult.add(username + ";Failure;" + "Unable to remove the group. Trial limit exceeded. Please upgrade to unlock this feature.");
                    userManagementPluginHandler.storeAuditLogs(
                            userManager.getRemoteUser().getUsername(),
                            ip.getHostAddress(),
                            "Removed from Group",
                            "Trial limit exceeded",
                            "Error");
                }
            } else {
                // Admins are skipped without an audit entry.
                actionResult.add(username + ";Failure;User is Admin");
            }
        }
        return actionResult;
    }

    //Getting Result of Add in Group
    private List<String> addGroupsInUserResult(Map<String, Long> userList, String[] groupList ) throws UnknownHostException {
        int userLimit = settings.getLicenseType().contains("TRIAL") ? 50 : Integer.MAX_VALUE;
        InetAddress ip = InetAddress.getLocalHost();
        List<String> actionResult = new ArrayList<>();

        for (Map.Entry<String, Long> entry : userList.entrySet()) {
            String username = entry.getKey();
            Long directoryId = entry.getValue();

            // As in removal, the trial counter rises once per user, before the groups are
            // processed.
            if (settings.getUsersAddedToGroupCount() < userLimit) {
                settings.setUsersAddedToGroupCount(settings.getUsersAddedToGroupCount() + 1);

                for (String group : groupList) {
                    boolean isUserPresentInGroup = false;
                    try {
                        // A failed check leaves the flag false, so the add is still attempted. The
                        // same group can then produce both a failure line and an add result line.
                        isUserPresentInGroup = directoryManager.isUserDirectGroupMember(directoryId, username, group);
                    } catch (Exception e) {
                        actionResult.add(username + ";Failure;Unable to fetch group details for user in group: " + group);
                    }

                    if (!isUserPresentInGroup) {
                        try {
                            directoryManager.addUserToGroup(directoryId, username, group);
                            LOGGER.debug("group: " + group +" Added Successfully in user: " + username );
                            actionResult.add(username + ";Success;Successfully added to group : " + group);
                            userManagementPluginHandler.storeAuditLogs(
                                    userManager.getRemoteUser().getUsername(),
                                    ip.getHostAddress(),
                                    "Added to Group",
                                    username + " successfully added to group: " + group,
                                    "Success");
                        } catch (Exception e) {
                            LOGGER.debug("Issue while adding user " + username + " to group " + group + " : " + e);
                            actionResult.add(username + ";Failure;Unable to add the group. Please check the logs for more details.");
                            userManagementPluginHandler.storeAuditLogs(
                                    userManager.getRemoteUser().getUsername(),
                                    ip.getHostAddress(),
                                    "Added to Group",
                                    username + " Unable to add the group: " + group,
                                    "Error");
                        }
                    } else {
                        // An existing direct membership is reported as a failure line with an
                        // Error audit entry, and no change is made.
                        actionResult.add(username + ";Failure;Already present in Group : " + group);
                        userManagementPluginHandler.storeAuditLogs(
                                userManager.getRemoteUser().getUsername(),
                                ip.getHostAddress(),
                                "Added to Group",
                                username + " is already a member of group: " + group,
                                "Error");
                    }
                }
            } else {
                actionResult.add(username + ";Failure;" + "Trial limit exceeded. Please upgrade to unlock this feature.");
                userManagementPluginHandler.storeAuditLogs(
                        userManager.getRemoteUser().getUsername(),
                        ip.getHostAddress(),
                        "Added to Group",
                        "Trial limit exceeded",
                        "Error");
            }
        }
        return actionResult;
    }

    /**
     * Streams every group of every directory as CSV rows under a "Groups","Directory" header, with
     * each group name wrapped in square brackets. For example, group devs in directory Internal
     * becomes the row [devs],Internal.
     */
    private void exportGroupsCsv(HttpServletRequest req, HttpServletResponse resp) throws IOException, DirectoryNotFoundException, OperationFailedException {
        LOGGER.debug("Exporting group CSV");

        resp.setContentType("text/csv");
        resp.setHeader("Content-Disposition", "attachment; filename=\"CrowdGroupList.csv\"");

        // These headers stop browsers and proxies from reusing an earlier export.
        resp.setHeader("Cache-Control", "no-store, no-cache, must-revalidate, max-age=0");
        resp.setHeader("Pragma", "no-cache");

        // The try-with-resources closes the printer, and with it the response writer, when the
        // block ends.
        try (CSVPrinter printer = new CSVPrinter(resp.getWriter(), CSVFormat.DEFAULT)) {

            //Fetch directories from the system
            List<Directory> directoriesFromSystem = directoryManager.findAllDirectories();
            printer.printRecord("Groups", "Directory");

            //Loop through each directory to get groups within it
            for (Directory directory : directoriesFromSystem) {
                //Build a query for all groups of the directory
                EntityQuery<InternalGroup> groupQuery = QueryBuilder.queryFor(InternalGroup.class, EntityDescriptor.group())
                        .returningAtMost(-1);

                //Get all groups for the current directory
                List<InternalGroup> groups = directoryManager.searchGroups(directory.getId(), groupQuery);

                //Loop through the results and print them to the CSV.
                for (InternalGroup group : groups) {
                    String groupName = "[" + group.getName() + "]";
                    printer.printRecord(groupName, directory.getName());
                }
            }

            // Both flushes push the whole CSV out before the audit entry is stored, so the entry
            // is written only after the body has been sent.
            printer.flush();
            resp.flushBuffer();

            userManagementPluginHandler.storeAuditLogs(
                    userManager.getRemoteUser().getUsername(),
                    InetAddress.getLocalHost().getHostAddress(),
                    "Exported Groups",
                    "Groups are Successfully Exported.",
                    "Success");
            LOGGER.debug("The user export process has been successfully completed.");

        } catch (Exception e) {
            LOGGER.error("Error during exportGroupsCsv: ", e);
            // The failure is audited under the same local host address as a success, before the
            // 500 is sent.
            userManagementPluginHandler.storeAuditLogs(
                    userManager.getRemoteUser().getUsername(),
                    InetAddress.getLocalHost().getHostAddress(),
                    "Exported Groups",
                    "Error Occurred during exporting groups.",
                    "Error");
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to generate CSV file");
        }
    }

    /**
     * Replaces the stored audit log list with an empty one. Errors are only logged, and no reply
     * body is written in either case.
     */
    private void clearAuditLogs() {
        try {
            settings.setAuditLogs(new ArrayList<>());
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
    }

    /**
     * Writes the group name, a space and the message as the body, so ("devs", "not found") gives
     * "devs not found", then closes the stream.
     */
    private void sendErrorResponseForUsers(String group, String errorMessages, int errorCode, HttpServletResponse resp) throws IOException {
        resp.setContentType("application/json");
        resp.setStatus(errorCode);

        resp.getOutputStream().write(group.getBytes(StandardCharsets.UTF_8));
        resp.getOutputStream().write(" ".getBytes(StandardCharsets.UTF_8));
        resp.getOutputStream().write(errorMessages.getBytes(StandardCharsets.UTF_8));
        resp.getOutputStream().close();
    }

    /**
     * Sends the message as raw UTF-8 text under a JSON content type, then closes the stream, so
     * callers must not write anything afterwards.
     */
    private void sendErrorResponse(String errorMessages, int errorCode, HttpServletResponse resp) throws IOException {
        resp.setContentType("application/json");
        resp.setStatus(errorCode);
        resp.getOutputStream().write(errorMessages.getBytes(StandardCharsets.UTF_8));
        resp.getOutputStream().close();
    }

    /**
     * A null result sets the status and type but writes nothing and leaves the stream open.
     */
    private void sendSuccessFullResponse(String result, HttpServletResponse resp) throws IOException {
        resp.setContentType("application/json");
        resp.setStatus(HttpServletResponse.SC_OK);
        if (result != null) {
            resp.getOutputStream().write(result.getBytes(StandardCharsets.UTF_8));
            resp.getOutputStream().close();

        }
    }

    /**
     * Builds {"message":result,"resultList":[lines]}. The stream is closed even when either
     * argument is null, and in that case the body is empty.
     */
    private void sendSuccessFullResponse(String result, List<String> resultList, HttpServletResponse resp) throws IOException {
        resp.setContentType("application/json");
        resp.setStatus(HttpServletResponse.SC_OK);
        if (result != null && resultList != null) {
            JSONObject jsonResponse = new JSONObject();
            jsonResponse.put("message", result);

            jsonResponse.put("resultList", new JSONArray(resultList));
            // Write the JSON response to the output stream
            resp.getOutputStream().write(jsonResponse.toString().getBytes(StandardCharsets.UTF_8));
        }
        resp.getOutputStream().close();
    }

    /**
     * Looks up the profile by user name. Returns true only when a profile exists and its key
     * belongs to an admin, and false for unknown names.
     */
    private Boolean isSystemAdmin(String username) {
        UserProfile userProfile = userManager.getUserProfile(username);
        if (userProfile != null && userManager.isAdmin(userProfile.getUserKey())) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
}
