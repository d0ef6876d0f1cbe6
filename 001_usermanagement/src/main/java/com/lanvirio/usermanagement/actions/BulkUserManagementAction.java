/*
 * Renders an admin page that lists users, with filters for active state, groups, directory, a
 * last-login date range and search text, plus paging. doGet first checks the license through the
 * settings object, then doValidate, and sends non-admins to the login page. For admins it reads
 * request parameters into instance fields, gathers directory names and fetches the matching users
 * from CommonUserUtils. It then cuts one page out of that list with getSelectedUsersForPagination,
 * which also fills usersAndGroup, and works out the page count. getUsersLoginDetails looks up
 * last-login and directory names for the same page, and initializeBUMConfig copies the fields into
 * the map the template renders. All request state lives in fields of the one servlet instance, so
 * some values, such as groupSearchList, selectedDirectory and directories, carry over from one
 * request to the next unless a branch resets them.
 */
package com.lanvirio.usermanagement.actions;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.user.UserRole;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginCommonConstants;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;
import com.lanvirio.usermanagement.utils.CommonUserUtils;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The servlet instance is shared by every request and keeps its working state in fields, so doGet
 * is synchronized and only one request at a time reads and writes them.
 */
public class BulkUserManagementAction extends HttpServlet {
    private static final String USER_MANAGEMENT_ACTION_PATH = "/templates/bulkUserManagement.vm";
    private static final Logger LOGGER = LoggerFactory.getLogger(BulkUserManagementAction.class);
    /**
     * The full filtered result for the current request, not just one page; paging slices it by
     * startIndex and endIndex.
     */
    private List<UserTemplate> userTemplates;
    /**
     * numberOfUsers comes from a separate count call, while numberOfPages is recomputed from
     * totalUsers near the end of doGet.
     */
    private int page, numberOfPages, numberOfUsers;
    private Boolean enableDebugLogs;

    private int startIndex;

    public String message  = "";
    /**
     * Maps each username on the current page to its group names; built by
     * getSelectedUsersForPagination.
     */
    private HashMap<String, List<String>> usersAndGroup = new HashMap<>();
    private List<String> numberOfPagesList;
    private boolean licenseValid;

    private List<String> directories;
    private Integer userPerPage;
    private List<UserTemplate> currentPageUsersList;
    /**
     * Both bounds are yyyy-MM-dd strings; unsubmitted requests reset them to 1970-01-01 and
     * today's date.
     */
    private String start_date_lastLoginTime;
    private String end_date_lastLoginTime;
    private String searchUser;
    private String userFilter;
    private boolean submitted;
    private Boolean sortByLastLogin;
    private String currentDate;
    /**
     * Raw groupSearchKey values; groupSearchList is the same list with null and empty entries
     * removed, and groupSearchKeyValue is the short label shown for the selection.
     */
    private String[] groupSearchKey;
    private List<String> groupSearchList = new ArrayList<>();
    private String groupSearchKeyValue;
    private String selectedDirectory;
    private String loginBasedFilter;
    private Integer numberOfRecordsPerPage;
    private Integer selectedPage;
    private Integer endIndex;
    private int totalUsers;
    private Format format;
    /**
     * Raw paging window from the request; when both are blank the first page is shown.
     */
    String startIndexOfPage = "";
    String endIndexOfPage = "";
    private Set<String> directorySet = new LinkedHashSet<> ();
    /**
     * Username to directory name for the current page, replaced as a whole by
     * getUsersLoginDetails.
     */
    private Map<String, String> userDirectoryNameMap = new HashMap<>();
    private boolean lastLoginDate;
    public ArrayList<String> errorMessage;
    /**
     * Username to last-login text for the current page, or "Never Logged In".
     */
    public Map<String, String> lastLoginTime;
    private UserManager userManager;
    private DirectoryManager directoryManager;
    private CommonUserUtils commonUserUtils;
    private final UserManagementPluginSettings settings;
    private TemplateRenderer renderer;
    private LoginUriProvider loginUriProvider;
    private CrowdService crowdService;
    private Directory directory;
    /**
     * All collaborators come in through the constructor and are kept as given.
     */
    public BulkUserManagementAction(UserManagementPluginSettings settings, UserManager userManager, DirectoryManager directoryManager, CommonUserUtils commonUserUtils, TemplateRenderer renderer, LoginUriProvider loginUriProvider, CrowdService crowdService) {
        errorMessage = new ArrayList<>();
        this.userManager = userManager;
        this.directoryManager = directoryManager;
        this.commonUserUtils = commonUserUtils;
        this.settings = settings;
        this.renderer = renderer;
        this.loginUriProvider = loginUriProvider;
        this.crowdService = crowdService;
    }

    /**
     * Handles both the first visit and later filter or paging requests; the two cases are told
     * apart by the submitted parameter.
     */
    @Override
    protected synchronized void doGet(HttpServletRequest req, HttpServletResponse resp) throws NumberFormatException, IOException {
        // The response is passed in; when the check returns false, nothing more is done here.
        if (!settings.checkLicenseValidation(resp)) {
            return;
        }

        if(doValidate()) {
            LOGGER.debug("After user validation automated user management...");
            // A non-numeric page parameter throws NumberFormatException, which this method
            // declares.
            page = req.getParameter("page") != null ? Integer.parseInt(req.getParameter("page")) : 1;
            LOGGER.debug("user filter is: " + userFilter);
            // startIndex and numberOfPages set here are replaced further down once the paging
            // window and result size are known.
            startIndex = (page - 1) * UserManagementPluginCommonConstants.MO_NUMBER_OF_USER_PER_PAGE;
            numberOfUsers = commonUserUtils.getTotalSearchResults("");
            numberOfPages = (int) Math.ceil((double) numberOfUsers / UserManagementPluginCommonConstants.MO_NUMBER_OF_USER_PER_PAGE);
            start_date_lastLoginTime = "1970-01-01";
            Calendar cal = Calendar.getInstance();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // Formats with a date-time pattern and keeps the part before the space, so currentDate
            // holds only yyyy-MM-dd.
            String currentDateTime = dateFormat.format(new Date(cal.getTimeInMillis()));
            currentDate = currentDateTime.split(" ")[0];
            // A missing userPerPage falls back to the plugin's default page size; a non-numeric
            // value throws NumberFormatException.
            userPerPage = req.getParameter("userPerPage") == null? UserManagementPluginCommonConstants.MO_NUMBER_OF_USER_PER_PAGE.intValue(): Integer.parseInt(req.getParameter("userPerPage"));
            LOGGER.debug("User per page is: " + userPerPage);
            submitted = Boolean.parseBoolean(req.getParameter("submitted"));
            LOGGER.debug("submitted is: " + submitted);
            // A form submission blanks the paging window, so the results always start again at
            // page one.
            if (BooleanUtils.toBoolean(submitted)) {
                startIndexOfPage = "";
                endIndexOfPage = "";
                String hasFilteredGroups = req.getParameter("hasFilteredGroups");
                // An explicit "false" clears any group filter carried over from an earlier
                // request.
                if (hasFilteredGroups != null && hasFilteredGroups.equals("false")) {
                    groupSearchList = new ArrayList<>();
                    groupSearchKeyValue = "Group";
                } else {
                    groupSearchKey = req.getParameterValues("groupSearchKey");
                    // With no groupSearchKey values only the label is reset; groupSearchList keeps
                    // whatever it held before.
                    if (groupSearchKey ==  null) {
                        groupSearchKeyValue = "Group";
                    } else {
                        groupSearchList = new ArrayList<>(Arrays.asList(groupSearchKey));
                        // Drops blank entries from the form, so an empty multi-select option adds
                        // no group.
                        groupSearchList.removeAll(Arrays.asList(new String[]{null, ""}));
                        groupSearchKeyValue = groupSearchList.size() == 1 ? groupSearchList.size() + " Group Selected " : groupSearchList.size() + " Groups Selected ";
                        // Keeps the first eight characters and adds "...", so "3 Groups Selected "
                        // becomes "3 Groups..." and "1 Group Selected " becomes "1 Group ...".
                        groupSearchKeyValue = groupSearchKeyValue.substring(0, 8) + "...";
                    }

                }
                // These may be null or blank; the settings object gets defaults below, but the
                // fields keep what was sent.
                start_date_lastLoginTime = req.getParameter("start_date_lastLoginTime");
                end_date_lastLoginTime = req.getParameter("end_date_lastLoginTime");
            } else {
                // A page link or first visit resets the date range to everything up to today.
                start_date_lastLoginTime = "1970-01-01";
                end_date_lastLoginTime = this.currentDate;
                if (userPerPage == null) {
                    if (req.getParameter("userPerPage") == null) {
                        userPerPage = UserManagementPluginCommonConstants.MO_NUMBER_OF_USER_PER_PAGE;
                    } else {
                        userPerPage = Integer.parseInt(req.getParameter("userPerPage"));
                    }
                }
                LOGGER.debug("user per page is:" + userPerPage);
                // selectedGroups carries the group list through paging links as a bracketed
                // string.
                String groupSearchKeyURL = req.getParameter("selectedGroups");
                groupSearchKey = req.getParameterValues("groupSearchKey");
                if (groupSearchKey == null || groupSearchKey.length == 0) {
                    groupSearchList = new ArrayList<>();
                    groupSearchKeyValue = "Group";
                } else {
                    if (groupSearchKeyURL != null && !groupSearchKeyURL.isEmpty()) {
                            // Strips brackets and splits on commas, so "[a,b]" gives a and b;
                            // spaces after commas are kept as part of the names.
                            groupSearchKey = groupSearchKeyURL.replaceAll("[\\[\\]]", "").split(",");
                    }
                    groupSearchList = new ArrayList<>(Arrays.asList(groupSearchKey));
                    groupSearchList.removeAll(Arrays.asList(new String[]{null, ""}));
                }
                // Paging links send the window as strings that may contain thousands separators.
                startIndexOfPage = req.getParameter("startIndex");
                endIndexOfPage = req.getParameter("endIndex");
                lastLoginDate = Boolean.parseBoolean(req.getParameter("lastLoginDate"));
            }

            try {
                // If this throws, the error is only logged and directories keeps its value from
                // the previous request.
                List<Directory> allDirectories = directoryManager.findAllDirectories();
                LOGGER.debug("total directories: "
                        +allDirectories.size());

                directorySet.clear();
                if (!allDirectories.isEmpty()) {
                    for (Directory dir : allDirectories)
                        directorySet.add(dir.getName());
                }
                // directorySet is refilled on each request. Its LinkedHashSet keeps first-seen order
                // and drops repeated names. The "All Directories" choice is always appended last.
                directories = new ArrayList<>(directorySet);
                directories.add("All Directories");
            } catch (Exception e) {
                LOGGER.error("Directories were not found:" + e.getMessage());
            }

            numberOfRecordsPerPage = userPerPage;
            LOGGER.debug("No. of records per page: " + numberOfRecordsPerPage);
            // Both blank means page one: window 0 to userPerPage.
            if (StringUtils.isBlank(startIndexOfPage) && StringUtils.isBlank(endIndexOfPage)) {
                selectedPage = 1;
                startIndex = 0;
                endIndex = numberOfRecordsPerPage;
            } else {
                // Commas are removed before parsing, so "1,020" reads as 1020.
                startIndex = Integer.parseInt(startIndexOfPage.replaceAll(",", ""));
                endIndex = Integer.parseInt(endIndexOfPage.replaceAll(",", ""));
                // For example, window 20 to 40 with 20 per page gives page 2.
                selectedPage = endIndex / userPerPage;
            }

            LOGGER.debug("selectedPage: " + selectedPage);
            // The shared settings object receives the range, with blank bounds replaced by
            // 1970-01-01 and today.
            if (StringUtils.isNotBlank(start_date_lastLoginTime)) settings.setStart_date_lastLoginTime(start_date_lastLoginTime);
            else settings.setStart_date_lastLoginTime("1970-01-01");
            if (StringUtils.isNotBlank(end_date_lastLoginTime)) settings.setEnd_date_lastLoginTime(end_date_lastLoginTime);
            else settings.setEnd_date_lastLoginTime(currentDate);
            LOGGER.debug("start date: " + start_date_lastLoginTime +" last date: " + end_date_lastLoginTime);
            String selectDirectory = req.getParameter("selectedDirectory");
            LOGGER.debug("select directory: " + selectDirectory);
            // A missing parameter means all directories; a blank one leaves the previous
            // selectedDirectory in place.
            if(selectDirectory == null) selectDirectory = "All Directories";
            if(StringUtils.isNotBlank(selectDirectory)){
                selectedDirectory = selectDirectory.trim();
            }
            boolean foundDirectory = false;
            Directory directory = null;
            try {

                // Only a specific directory name is looked up; any name containing "All
                // Directories" skips the lookup.
                if (!this.selectedDirectory.contains("All Directories") && this.selectedDirectory != "") {
                    directory = directoryManager.findDirectoryByName(this.selectedDirectory);
                }
                // When no directory is found, the search calls below pass 0L as the id with
                // foundDirectory false.
                if (directory != null) {
                    foundDirectory = true;
                }
            } catch (Exception exp) {
                LOGGER.error("Directory was not found:" + exp.getMessage());
            }

            LOGGER.debug("selected directory is : " + this.selectedDirectory);

            LOGGER.debug("directory is: "
                    + directory);

            userFilter = req.getParameter("userFilter");
            searchUser = req.getParameter("searchUser");
            loginBasedFilter = req.getParameter("loginBasedFilter");
            sortByLastLogin = settings.getSortByLastLogin();
            // This must run before the switch, because it turns a missing userFilter into "all"; a
            // switch on a null string would throw NullPointerException.
            initialiseUserManagement();
            LOGGER.debug("userFilter: "
                    + userFilter);
            // Each branch picks the group-aware or plain search depending on whether
            // groupSearchList is empty. A value other than the three cases leaves userTemplates
            // and totalUsers as they were.
            switch (userFilter) {
                case "all":
                    // numberOfUsers is a separate count for the template, while totalUsers, the
                    // size of the returned list, drives paging.
                    numberOfUsers = commonUserUtils.getTotalSearchResults(searchUser);
                    if (foundDirectory) {
                        if (groupSearchList.isEmpty()) {
                            userTemplates = commonUserUtils.getAllUsersWithAllUserCase(searchUser, sortByLastLogin, foundDirectory, directory.getId(), start_date_lastLoginTime, end_date_lastLoginTime, startIndex, loginBasedFilter);
                        } else {
                            userTemplates = commonUserUtils.getAllUsersWithGroupsForAll(searchUser, sortByLastLogin, groupSearchList, foundDirectory, directory.getId(), start_date_lastLoginTime, end_date_lastLoginTime, startIndex, loginBasedFilter);
                        }
                    } else if (groupSearchList.isEmpty()) {
                        userTemplates = commonUserUtils.getAllUsersWithAllUserCase(searchUser, sortByLastLogin, foundDirectory, 0L, start_date_lastLoginTime, end_date_lastLoginTime, startIndex, loginBasedFilter);
                    } else {
                        userTemplates = commonUserUtils.getAllUsersWithGroupsForAll(searchUser, sortByLastLogin, groupSearchList, foundDirectory, 0L, start_date_lastLoginTime, end_date_lastLoginTime, startIndex, loginBasedFilter);
                    }

                    // A null result counts as zero users.
                    if(userTemplates == null) {
                        totalUsers = 0;
                    }
                    else {
                        totalUsers = userTemplates.size();
                    }
                    break;

                case "active":
                    LOGGER.debug("Find Active Users");
                    numberOfUsers = commonUserUtils.getTotalSearchResults(searchUser, true);
                    if (foundDirectory) {
                        if (groupSearchList.isEmpty()) {
                            // The first boolean is true here for active users and false in the
                            // inactive case below; the second is true in both.
                            userTemplates = commonUserUtils.getAllUsers(searchUser, sortByLastLogin, foundDirectory, directory.getId(), startIndex, true, true, start_date_lastLoginTime, end_date_lastLoginTime, loginBasedFilter);
                        } else {
                            userTemplates = commonUserUtils.getAllUsersWithGroups(searchUser, sortByLastLogin, groupSearchList, foundDirectory, directory.getId(), startIndex, true, true, start_date_lastLoginTime, end_date_lastLoginTime, loginBasedFilter);
                        }
                        totalUsers = userTemplates.size();
                    } else if (groupSearchList.isEmpty()) {
                        userTemplates = commonUserUtils.getAllUsers(searchUser, sortByLastLogin, foundDirectory, 0L, startIndex, true, true, start_date_lastLoginTime, end_date_lastLoginTime, loginBasedFilter);
                        totalUsers = userTemplates.size();
                    } else {
                        userTemplates = commonUserUtils.getAllUsersWithGroups(searchUser, sortByLastLogin, groupSearchList, foundDirectory, 0L, startIndex, true, true, start_date_lastLoginTime, end_date_lastLoginTime, loginBasedFilter);
                        totalUsers = userTemplates.size();
                    }
                    break;
                case "inactive":
                    LOGGER.debug("Find Inactive users");
                    numberOfUsers = commonUserUtils.getTotalSearchResults(searchUser, false);
                    if (foundDirectory) {
                        if (groupSearchList.isEmpty()) {
                            userTemplates = commonUserUtils.getAllUsers(searchUser, sortByLastLogin, foundDirectory, directory.getId(), startIndex, false, true, start_date_lastLoginTime, end_date_lastLoginTime, loginBasedFilter);
                        } else {
                            userTemplates = commonUserUtils.getAllUsersWithGroups(searchUser, sortByLastLogin, groupSearchList, foundDirectory, directory.getId(), startIndex, false, true, start_date_lastLoginTime, end_date_lastLoginTime, loginBasedFilter);
                        }
                        totalUsers = userTemplates.size();
                        break;
                    } else if (groupSearchList.isEmpty()) {
                        userTemplates = commonUserUtils.getAllUsers(searchUser, sortByLastLogin, foundDirectory, 0L, startIndex, false, true, start_date_lastLoginTime, end_date_lastLoginTime, loginBasedFilter);
                    } else {
                        userTemplates = commonUserUtils.getAllUsersWithGroups(searchUser, sortByLastLogin, groupSearchList, foundDirectory, 0L, startIndex, false, true, start_date_lastLoginTime, end_date_lastLoginTime, loginBasedFilter);
                    }
                    totalUsers = userTemplates.size();
                    LOGGER.debug("total users are: "
                            + totalUsers);
                    break;
            }


            LOGGER.debug("number of user is: "
                    + userTemplates.size()
                    + " startIndex is:"
                    + startIndex
                    + " end Index is:" + endIndex);

            // Cleared before slicing so the map holds only the groups of the users shown on this
            // page.
            usersAndGroup.clear();
            currentPageUsersList = getSelectedUsersForPagination(userTemplates, startIndex, endIndex);

            LOGGER.debug("total number of users : "
                    + totalUsers);
            LOGGER.debug("current page user list is: "
                    + currentPageUsersList.size());
            // Date format the template uses to show times, such as " 05/Mar/2021 02:30 PM"; note
            // the leading space.
            format = new SimpleDateFormat(" dd/MMM/yyyy hh:mm aaa");


            // Integer division; the check further down adds a page for any remainder, so 55 users
            // at 20 per page give 2 and then 3, and zero users give zero pages.
            numberOfPages = totalUsers / userPerPage;

            // requested page is past the end of the results: step back to the last page
            if (currentPageUsersList.isEmpty() && startIndex > 0) {
                LOGGER.debug("if list size is 0");
                // For example, with 55 users, 20 per page and window 100..120, the window becomes
                // 40..60; with no users it becomes 0..20.
                startIndex = (totalUsers - 1) / userPerPage * userPerPage;
                endIndex = startIndex + userPerPage;

                // The first slice was empty and added nothing to usersAndGroup, so the map still
                // matches the page built here.
                currentPageUsersList = getSelectedUsersForPagination(userTemplates, startIndex, endIndex);
                LOGGER.debug("number of user is: "
                        + userTemplates.size()
                        + " startIndex is:"
                        + startIndex
                        + " end Index is:" + endIndex);
            }
            if(totalUsers > numberOfPages * userPerPage) {
                numberOfPages++;
            }

            // Builds the page-number links from the final numberOfPages.
            numberOfPagesList = this.getNumberOfPagesList();
            LOGGER.debug("Number Of pages/results:"
                    + numberOfPages);
            // Uses the same window as the page slice. After the step-back above, startIndex is
            // never past the end of the list, which subList inside requires.
            lastLoginTime = this.getUsersLoginDetails(userTemplates, startIndex, endIndex);
            message = "";
            resp.setContentType("text/html;charset=utf-8");
            // The template receives a map built from the fields set above, so every field it reads
            // must be filled before this call.
            renderer.render(USER_MANAGEMENT_ACTION_PATH, initializeBUMConfig(), resp.getWriter());
        } else {
            // Non-admins go to the admin login page, with the current request URI passed along for
            // the return.
            resp.sendRedirect(loginUriProvider.getLoginUriForRole(commonUserUtils.getUri(req), UserRole.ADMIN).toASCIIString());
        }
    }

    /**
     * True only when someone is logged in and that user is an administrator.
     */
    public Boolean doValidate(){
        final UserProfile user = userManager.getRemoteUser();
        if (user == null || !(userManager.isAdmin(user.getUserKey()))) {
            return false;
        }
        return true;
    }

    /**
     * Fills defaults for fields that are still null; values that were already set stay.
     */
    public void initialiseUserManagement() {
        if(this.searchUser == null) this.searchUser = "";
        if(this.userFilter == null) this.userFilter = "all";
        if(this.selectedDirectory == null) this.selectedDirectory  = "All Directories";
        if(this.groupSearchKeyValue == null) this.groupSearchKeyValue = "Group";
        if(this.loginBasedFilter == null) this.loginBasedFilter = "bothUser";
    }

    /**
     * Keys here are the names the template reads. crowdGroups and remainingLicenseDays are fetched
     * fresh on each render, and message is always empty.
     */
    HashMap<String, Object> initializeBUMConfig() {
        HashMap<String, Object> context = new HashMap<>();
        context.put("message", "");
        context.put("page", this.page);
        context.put("numberOfPages", this.numberOfPages);
        context.put("settings", this.settings);
        context.put("contextPath", settings.getBaseUrl());
        context.put("startIndex", this.startIndex);
        context.put("endIndex", this.endIndex);
        context.put("directoryManager", this.directoryManager);
        context.put("directories", this.directories);
        context.put("userPerPage", this.userPerPage);
        context.put("currentDate", this.currentDate);
        context.put("selectedPage", this.selectedPage);
        context.put("commonUserUtils", this.commonUserUtils);
        context.put("currentPageUsersList", this.currentPageUsersList);
        context.put("groupSearchKeyValue", this.groupSearchKeyValue);
        context.put("end_date_lastLoginTime", this.end_date_lastLoginTime);
        context.put("start_date_lastLoginTime", this.start_date_lastLoginTime);
        context.put("searchUser", this.searchUser);
        context.put("userFilter", this.userFilter);
        context.put("usersAndGroup", this.usersAndGroup);
        context.put("selectedDirectory", this.selectedDirectory);
        context.put("numberOfPagesList", this.numberOfPagesList);
        context.put("numberOfRecordsPerPage", this.numberOfRecordsPerPage);
        context.put("totalUsers", this.totalUsers);
        context.put("sortByLastLogin", this.sortByLastLogin);
        context.put("submitted", this.submitted);
        context.put("userTemplates", this.userTemplates);
        context.put("lastLoginDate", this.lastLoginDate);
        context.put("numberOfUsers", this.numberOfUsers);
        context.put("loginBasedFilter", loginBasedFilter);
        context.put("crowdGroups", commonUserUtils.getAllGroups());
        context.put("groupSearchList", this.groupSearchList);
        context.put("getUserDetails", this.lastLoginTime);
        context.put("userDirectoryNameMap", userDirectoryNameMap);
        context.put("remainingLicenseDays", commonUserUtils.getRemainingLicenseDays());
        return context;
    }



    /**
     * Returns users in [startIndex, min(endIndex, size)); for example, 20 to 40 over 25 users
     * gives indexes 20 to 24, and a start at or past the size gives an empty list. A name already
     * taken is skipped, so a page can hold fewer than endIndex minus startIndex users.
     */
    public List<UserTemplate> getSelectedUsersForPagination(List<UserTemplate> selectedUsers, Integer startIndex, Integer endIndex) {
        LOGGER.debug("Retrieving users between start index {} and end index {}", startIndex, endIndex);

        List<UserTemplate> selectedUserPagination = new ArrayList<>();
        List<String> usernames = new ArrayList<>();
        endIndex = Math.min(endIndex, selectedUsers.size());

        for(int i = startIndex; i < endIndex; i++) {
            UserTemplate user = selectedUsers.get(i);
            // usernames is a list searched each time, which costs little at page sizes.
            if(!usernames.contains(user.getName())) {
                selectedUserPagination.add(user);
                usernames.add(user.getName());

                // Asks the Crowd service for the groups the named user belongs to, with the result
                // size effectively unlimited.
                MembershipQuery<Group> query = QueryBuilder
                        .queryFor(Group.class, EntityDescriptor.group())
                        .parentsOf(EntityDescriptor.user())
                        .withName(user.getName())
                        .returningAtMost(Integer.MAX_VALUE);

                Iterable<Group> groupIterable = crowdService.search(query);
                List<String> groups = StreamSupport.stream(groupIterable.spliterator(), false).map(Group::getName).collect(Collectors.toList());
                // usersAndGroup is cleared by doGet before each page is built, so it holds the
                // groups of the users shown.
                usersAndGroup.put(selectedUsers.get(i).getName(), groups);
            }
        }
        return selectedUserPagination;
    }

    /**
     * Page labels "1" to numberOfPages as strings; zero pages gives an empty list.
     */
    public List<String> getNumberOfPagesList() {
        LOGGER.debug("getNumberOfPagesList ....");
        numberOfPagesList = new ArrayList<>();
        for (int i = 1; i <= numberOfPages; i++) {
            numberOfPagesList.add("" + i);
        }
        return numberOfPagesList;
    }

    /**
     * Resolves last login and directory name for each user in the window. The work runs on a
     * parallel stream, so both maps are concurrent. computeIfAbsent handles a repeated name only
     * once.
     */
    public Map<String, String> getUsersLoginDetails(List<UserTemplate> usersList, int startIndex, int endIndex) {
        endIndex = Math.min(endIndex, usersList.size());
        // startIndex must not exceed the list size, or subList throws IndexOutOfBoundsException.
        List<UserTemplate> subList = usersList.subList(startIndex, endIndex);
        ConcurrentMap<String, String> tempDirectoryMap = new ConcurrentHashMap<>();
        ConcurrentMap<String, String> result = new ConcurrentHashMap<>();

        subList.parallelStream().forEach(user -> {
            String username = user.getName();
            result.computeIfAbsent(username, key -> {
                long dirId = user.getDirectoryId();
                String directoryName = "Unknown";
                try {
                    // A missing directory is logged and shown as "Unknown".
                    Directory dir = directoryManager.findDirectoryById(dirId);
                    directoryName = dir.getName();
                } catch (DirectoryNotFoundException e) {
                    LOGGER.error("Directory not found for ID: " + dirId, e);
                }
                tempDirectoryMap.put(username, directoryName);
                // A null date becomes "Never Logged In"; otherwise the text is Date.toString().
                Date lastLoginDate = CommonUserUtils.getLastActivationDate(username, dirId);
                return lastLoginDate != null ? lastLoginDate.toString() : "Never Logged In";
            });
        });
        // Replaces the field with a plain copy once all parallel work is done, for the template to
        // read.
        userDirectoryNameMap = new HashMap<>(tempDirectoryMap);
        return new HashMap<>(result);
    }
}
