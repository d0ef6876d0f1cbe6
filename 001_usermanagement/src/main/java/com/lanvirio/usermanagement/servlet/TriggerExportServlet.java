/*
 * Sets up a user export on GET: it reads which columns to include, selects the users, fetches
 * group names per user when needed, then starts a MoAjaxExportUser on a new thread. The response
 * is a JSON "started" status returned at once. Requests whose Referer is the configure page select
 * users through CommonUserUtils with the page's filters. All other requests take every user from
 * every directory. Filters, the selected users and the group map live in instance fields, which is
 * why doGet is synchronized.
 */
package com.lanvirio.usermanagement.servlet;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.Combine;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.sal.api.user.UserManager;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginHandler;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;
import com.lanvirio.usermanagement.utils.CommonUserUtils;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TriggerExportServlet extends HttpServlet {

    private static Logger LOGGER = LoggerFactory.getLogger(TriggerExportServlet.class);

    private final UserManager userManager;

    private final DirectoryManager directoryManager;

    private final UserManagementPluginSettings settings;

    private final CommonUserUtils commonUserUtils;

    private final CrowdService crowdService;

    private final UserManagementPluginHandler userManagementPluginHandler;

    /**
     * Maps user name to group names; entries stay across requests on this instance, and a user's
     * entry is replaced whenever their groups are fetched again.
     */
    private final Map<String, List<String>> usersAndGroup = new ConcurrentHashMap<>();

    /**
     * Replaced by each request's selection and passed to the export worker.
     */
    public List<UserTemplate> userTemplates = new ArrayList<>();

    /**
     * Column flags keyed by column name; each is true only when its parameter is "true" in any
     * letter case, so an absent parameter means false.
     */
    public Map<String, Boolean> exportOptions = new HashMap<>();
    public List<String> groupSearchKeyList = null;
    public String usernameSearchKeyword = null;
    public String userSearchFilter = null;
    public String selectedDirectory = "";
    /**
     * -1 means no directory filter; it is used when the parameter is missing or the name lookup
     * fails.
     */
    public long selectedDirectoryId = 0;
    public String loginBasedFilter = null;
    public String startDate;
    public String endDate;


    public TriggerExportServlet(UserManager userManager, DirectoryManager directoryManager,
                                UserManagementPluginSettings settings, CommonUserUtils commonUserUtils, CrowdService crowdService, UserManagementPluginHandler userManagementPluginHandler) {
        this.userManager = userManager;
        this.directoryManager = directoryManager;
        this.settings = settings;
        this.commonUserUtils = commonUserUtils;
        this.crowdService = crowdService;
        this.userManagementPluginHandler = userManagementPluginHandler;
    }

    @Override
    protected synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {


        // The "Username" column is driven by the request parameter "Name".
        exportOptions.put("Username", Boolean.parseBoolean(request.getParameter("Name")));
        exportOptions.put("Email", Boolean.parseBoolean(request.getParameter("Email")));
        exportOptions.put("FullName", Boolean.parseBoolean(request.getParameter("FullName")));
        exportOptions.put("Groups", Boolean.parseBoolean(request.getParameter("Groups")));
        exportOptions.put("Status", Boolean.parseBoolean(request.getParameter("Status")));
        exportOptions.put("Directory", Boolean.parseBoolean(request.getParameter("Directory")));
        exportOptions.put("LastLoginDate", Boolean.parseBoolean(request.getParameter("LastLoginDate")));

        String referer = request.getHeader("referer");
        // Only requests coming from the configure page apply the search filters; the match is a
        // substring test on the Referer header.
        if (referer != null && referer.contains("/servlet/usermanagement/configure")) {
            String[] groupSearchKey = request.getParameterValues("groupSearchKey") != null ? request.getParameterValues("groupSearchKey") : new String[0];
            // Blank entries are dropped, e.g. groupSearchKey=&groupSearchKey=admins gives
            // ["admins"]; an empty result becomes null so the no-group path below is taken.
            groupSearchKeyList = Arrays.stream(groupSearchKey)
                    .filter(StringUtils::isNotBlank)
                    .collect(Collectors.toList());
            if (groupSearchKeyList.isEmpty()) {
                groupSearchKeyList = null;
            }

            // Never null after this: a missing keyword becomes an empty string.
            if (request.getParameter("usernameSearchKeyword") == null)
                usernameSearchKeyword = "";
            else
                usernameSearchKeyword = request.getParameter("usernameSearchKeyword");

            loginBasedFilter = request.getParameter("loginBasedFilter");


            if (loginBasedFilter == null) {
                loginBasedFilter = "bothUser";
            }


            if (request.getParameter("directory") == null) {
                selectedDirectory = "";
                selectedDirectoryId = -1;
            } else {
                selectedDirectory = request.getParameter("directory");
                try {
                    selectedDirectoryId = directoryManager.findDirectoryByName(selectedDirectory).getId();
                } catch (Exception e) {
                    LOGGER.debug("Error in finding Selected Directory:" + e.getMessage());
                    selectedDirectoryId = -1;
                }
            }

            // The last-login date range comes from stored settings, not from this request.
            startDate=settings.getStart_date_lastLoginTime();
            endDate=settings.getEnd_date_lastLoginTime();

            userSearchFilter = request.getParameter("userSearchFilter");

            boolean sortByLastLogin = BooleanUtils.toBoolean(request.getParameter("sortByLastLogin"));


            // Blank or absent means 0; a non-numeric value throws NumberFormatException here,
            // before the try below.
            int startIndex = StringUtils.isBlank(request.getParameter("startIndex")) ? 0 : Integer.parseInt(request.getParameter("startIndex"));

            if (userSearchFilter == null) userSearchFilter = "all";

            // Groups present picks the WithGroups methods; directory id -1 passes FALSE and 0L,
            // otherwise TRUE and the id. "all" calls the ForAll/AllUserCase methods, "active"
            // passes true, and any other filter value passes false in the same position. The "all"
            // methods take the dates before startIndex, the others after. E.g. filter "active", no
            // groups and directory id 5 calls getAllUsers(keyword, sort, TRUE, 5, startIndex,
            // true, true, start, end, loginFilter).
            try {
                if (groupSearchKeyList != null && groupSearchKeyList.size() != 0) {
                    if (selectedDirectoryId == -1) {
                        if (userSearchFilter.equals("all")) {
                            userTemplates = commonUserUtils.getAllUsersWithGroupsForAll(usernameSearchKeyword, sortByLastLogin, groupSearchKeyList, Boolean.FALSE, 0L, startDate,endDate, startIndex,loginBasedFilter);
                        } else if (userSearchFilter.equals("active")) {
                            userTemplates = commonUserUtils.getAllUsersWithGroups(usernameSearchKeyword, sortByLastLogin, groupSearchKeyList, Boolean.FALSE, 0L, startIndex, true, true, startDate,endDate,loginBasedFilter);
                        } else {
                            userTemplates = commonUserUtils.getAllUsersWithGroups(usernameSearchKeyword, sortByLastLogin, groupSearchKeyList, Boolean.FALSE, 0L, startIndex, false, true,startDate,endDate,loginBasedFilter);
                        }
                    } else {
                        if (userSearchFilter.equals("all")) {
                            userTemplates = commonUserUtils.getAllUsersWithGroupsForAll(usernameSearchKeyword, sortByLastLogin, groupSearchKeyList, Boolean.TRUE, selectedDirectoryId,startDate,endDate,startIndex,loginBasedFilter);
                        } else if (userSearchFilter.equals("active")) {
                            userTemplates = commonUserUtils.getAllUsersWithGroups(usernameSearchKeyword, sortByLastLogin, groupSearchKeyList, Boolean.TRUE, selectedDirectoryId, startIndex, true, true,startDate,endDate,loginBasedFilter);
                        } else {
                            userTemplates = commonUserUtils.getAllUsersWithGroups(usernameSearchKeyword, sortByLastLogin, groupSearchKeyList, Boolean.TRUE, selectedDirectoryId, startIndex, false, true,startDate,endDate,loginBasedFilter);
                        }
                    }
                } else {
                    if (selectedDirectoryId == -1) {
                        if (userSearchFilter.equals("all")) {
                            userTemplates = commonUserUtils.getAllUsersWithAllUserCase(usernameSearchKeyword, sortByLastLogin, Boolean.FALSE, 0L, startDate,endDate, startIndex,loginBasedFilter);
                        } else if (userSearchFilter.equals("active")) {
                            userTemplates = commonUserUtils.getAllUsers(usernameSearchKeyword, sortByLastLogin, Boolean.FALSE, 0L, startIndex, true, true,startDate,endDate,loginBasedFilter);
                        } else {
                            userTemplates = commonUserUtils.getAllUsers(usernameSearchKeyword, sortByLastLogin, Boolean.FALSE, 0L, startIndex, false, true,startDate,endDate,loginBasedFilter);
                        }
                    } else {
                        if (userSearchFilter.equals("all")) {
                            userTemplates = commonUserUtils.getAllUsersWithAllUserCase(usernameSearchKeyword, sortByLastLogin, Boolean.TRUE, selectedDirectoryId,startDate,endDate, startIndex,loginBasedFilter);
                        } else if (userSearchFilter.equals("active")) {
                            userTemplates = commonUserUtils.getAllUsers(usernameSearchKeyword, sortByLastLogin, Boolean.TRUE, selectedDirectoryId, startIndex, true, true,startDate,endDate,loginBasedFilter);
                        } else {
                            userTemplates = commonUserUtils.getAllUsers(usernameSearchKeyword, sortByLastLogin, Boolean.TRUE, selectedDirectoryId, startIndex, false, true,startDate,endDate,loginBasedFilter);
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Error while fetching users:" + e);
                // A failed selection ends the request with 500 and no export thread is started.
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to fetch users for export");
                return;
            }
        } else {
            // containing("") on username or email matches every user, and
            // returningAtMost(Integer.MAX_VALUE) lifts the result limit.
            EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                    .with(Combine.allOf(new SearchRestriction[]{
                            Combine.anyOf(new SearchRestriction[]{
                                    Restriction.on(UserTermKeys.USERNAME)
                                            .containing(""),
                                    Restriction.on(UserTermKeys.EMAIL)
                                            .containing("")
                            })
                    }))
                    .startingAt(0)
                    .returningAtMost(Integer.MAX_VALUE);
            List<User> userList = new ArrayList<>();

            try {
                List<Directory> directories = directoryManager.findAllDirectories();
                // Results from all directories are appended in directory order with no
                // de-duplication by name.
                for (Directory directory : directories) {
                    userList.addAll(directoryManager.searchUsers(directory.getId(), query));
                }
            } catch (Exception e) {
                // If one directory fails, users collected from earlier directories are still
                // exported.
                LOGGER.error("An error occurred while fetching all users ", e);
            }
            try {
                userTemplates = userList.parallelStream().map(UserTemplate::new).collect(Collectors.toList());
            } catch (Exception e) {
                LOGGER.error("Exception:  " + e);
            }
            LOGGER.debug("total users are: " + userTemplates.size());
        }

        // Configure-page requests always fetch groups; others only when the Groups column was
        // requested, and that key is always present since it is put above.
        if ((referer != null && referer.contains("/servlet/usermanagement/configure")) || exportOptions.get("Groups").equals(true)) {
            userTemplates.forEach(user -> {
                try {
                    // Asks for the groups that have this user name as a member, with no limit on
                    // the count.
                    MembershipQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group())
                        .parentsOf(EntityDescriptor.user())
                            .withName(user.getName())
                            .returningAtMost(Integer.MAX_VALUE);

                    Iterable<Group> groupIterable = crowdService.search(query);
                    List<String> groupNames = new ArrayList<>();
                    for (Group group : groupIterable) {
                        groupNames.add(group.getName());
                    }
                    usersAndGroup.put(user.getName(), groupNames);
                } catch (Exception e) {
                    // A failure for one user is logged at debug and the loop continues with the
                    // next user.
                    LOGGER.debug("Error processing user: " + user.getName() + ", " + e.getMessage());
                }
            });
        }
        // The remote user names the output file; with no remote user the name is empty, giving
        // "export_.csv".
        String username = StringUtils.defaultString(request.getRemoteUser());
        // E.g. remote user "admin" gives <tmpdir>/export_admin.csv and a marker path
        // <tmpdir>/export_admin.csv.done.
        File exportFile = new File(System.getProperty("java.io.tmpdir"), "export_" + username + ".csv");
        File doneMarker = new File(exportFile.getAbsolutePath() + ".done");
        // Removes the previous export's file and marker before the new worker starts.
        if (exportFile.exists()) exportFile.delete();
        if (doneMarker.exists()) doneMarker.delete();

        // The options map is copied here, so later requests changing exportOptions do not affect
        // this export.
        MoAjaxExportUser exportService = new MoAjaxExportUser(
                username,
                exportFile,
                userManager,
                directoryManager,
                settings,
                commonUserUtils,
                crowdService,
                userManagementPluginHandler,
                new HashMap<>(exportOptions),
                userTemplates,
                usersAndGroup
        );
        // One new unpooled thread per request; doGet does not wait, so the response reports only
        // that the export started, not its outcome.
        new Thread(exportService).start();
        response.setContentType("application/json");
        response.getWriter().write("{\"status\":\"started\"}");
    }
}
