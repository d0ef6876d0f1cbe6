/*
 * Serves a page listing users for bulk administration, and only to system or Confluence
 * administrators; everyone else gets a 401 error response. doGet and doPost each read filter and
 * paging parameters into instance fields (the GET variants mostly use names ending in "Get"), then
 * call UserDetails, which fetches matching users, applies the date, license and excluded-group
 * filters, optionally orders by last login, and cuts out one page. initializeConfig then copies
 * those fields into a template context, with getUserDetailsMap adding groups, directory and
 * last-login text for each user on the page, and the context is rendered with
 * BulkUserManagement.vm. All request state lives in fields of the one servlet instance, which is
 * why both handlers are synchronized.
 */
package com.lanvirio.usermanagement.confluence.action;

import com.atlassian.confluence.core.ContextPathHolder;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.user.TimestampedUser;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.xwork.SimpleXsrfTokenGenerator;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginCommonConstants;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;
import com.lanvirio.usermanagement.confluence.utility.ConfluenceUserManagementUtility;
import com.lanvirio.usermanagement.confluence.utility.MoUserUtility;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lombok generates a getter and setter for every field, so the request-state fields below are also
 * reachable from outside the servlet.
 */
@Getter
@Setter
public class BulkUserManagementAction extends HttpServlet {

    private static Logger LOGGER= LoggerFactory.getLogger(BulkUserManagementAction.class);
    private static final String BULK_USER_MANAGEMENT_VM_PATH = "/templates/BulkUserManagement.vm";
    private ConfluenceUserManagementUtility userManagementUtility;
    private UserManagementPluginSettings settings;
    private UserAccessor userAccessor;
    private final TemplateRenderer renderer;
    private LoginManager loginManager;
    private PermissionManager permissionManager;
    private DirectoryManager directoryManager;
    private CrowdService crowdService;

    /**
     * Fields from here down hold per-request state: the handlers write them, UserDetails reads and
     * rewrites them, and initializeConfig copies them into the template context.
     */
    private String usernameSearchKeyword;
    private String startDateFilter;
    private String endDateFilter;
    private Integer numberOfRecordsPerPage;
    private List<User> currentPageUsersList;
    private List<String> numberOfPagesList;
    private Boolean maxUsersLicense;
    private Boolean evaluationLicense;
    private List<User> usernameList;
    private Integer userPerPage;
    private  String groupSearchKey;
    private List<String> groupSearchList;
    private  String excludeGroupFilter;
    private List<String> excludeGroupFilterList;
    private Boolean userDetailsSubmitted;
    private  String userSearchFilter;     //SearchKey Type
    private Integer selectedPage;
    private Integer startIndex;
    private Integer endIndex;
    private Integer numberOfPages;
    /**
     * Raw 1-based page bounds from the request; when both are blank, UserDetails shows the first
     * page.
     */
    private String startIndexOfPage="";
    private String endIndexOfPage="";
    private  ContextPathHolder contextPathHolder;
    private  String currentDate;
    private  List<String> directories;
    /**
     * doPost overwrites this with the request parameter, which may be null, while doGet never
     * reads the parameter, so a GET reuses whatever value is already stored.
     */
    private String selectedDirectory="ALL";
    private Boolean sortByLastLogin=false;
    private String userType;
    private Boolean isAdditionalFilterActive;

    public BulkUserManagementAction(ConfluenceUserManagementUtility userManagementUtility,
                                              UserAccessor userAccessor,
                                              LoginManager loginManager,
                                              DirectoryManager directoryManager,
                                              TemplateRenderer renderer,
                                              ContextPathHolder contextPathHolder, PermissionManager permissionManager, UserManagementPluginSettings settings,CrowdService crowdService) {
        this.userManagementUtility=userManagementUtility;
        this.userAccessor=userAccessor;
        this.loginManager=loginManager;
        this.directoryManager=directoryManager;
        this.renderer = renderer;
        this.contextPathHolder = contextPathHolder;
        this.permissionManager=permissionManager;
        this.settings=settings;
        // Starts empty so the template still gets a list if the first directory lookup fails;
        // later failures keep the previous list.
        directories=new ArrayList<>();
        this.crowdService=crowdService;
    }

    protected synchronized void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        LOGGER.debug("inside do post");
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        Boolean isAdmin=false;
        if (confluenceUser != null) {
            // Stays false for an anonymous request, because AuthenticatedUserThreadLocal returns
            // null and no permission check runs.
            isAdmin=permissionManager.isSystemAdministrator(confluenceUser) || permissionManager.isConfluenceAdministrator(confluenceUser);
        }
        try{
            // Builds the directory dropdown: "All" first, then the names of active directories
            // only, in the order the manager returns them.
            List<Directory> list=directoryManager.findAllDirectories();
            List<String> listNames=new ArrayList<>();
            listNames.add("All");
            for(Directory directory:list) {
                if(directory.isActive())
                    listNames.add(directory.getName());
            }
            directories=listNames;
        }catch(Exception e){
            LOGGER.error("Directories were not found:" + e.getMessage());
        }
        if( isAdmin) {
            // UserDetails divides by userPerPage, so a value of zero would fail there; a
            // non-numeric value makes Integer.parseInt throw before any rendering.
            if (req.getParameter("userPerPage") == null)
                userPerPage = UserManagementPluginCommonConstants.MO_NUMBER_OF_USER_PER_PAGE;
            else
                userPerPage = Integer.parseInt(req.getParameter("userPerPage"));

            if(req.getParameter("userType") ==null)
                userType="All";
            else
                userType=req.getParameter("userType");
            String searchKeyword = req.getParameter("usernameSearchKeyword");
            if (StringUtils.isNotBlank(searchKeyword))
                usernameSearchKeyword = searchKeyword.trim();
            else
                usernameSearchKeyword = "";
            // StringUtils.split drops empty tokens, so "a,,b" becomes [a, b]; Arrays.asList gives
            // a fixed-size list.
            groupSearchKey = req.getParameter("groupSearchKey");
            if(groupSearchKey == null)
                groupSearchList = new ArrayList<>();
            else
                groupSearchList = Arrays.asList(StringUtils.split(groupSearchKey, ","));

            excludeGroupFilter = req.getParameter("excludeGroupFilter");
            if(excludeGroupFilter == null)
                excludeGroupFilterList = new ArrayList<>();
            else
                excludeGroupFilterList = Arrays.asList(StringUtils.split(excludeGroupFilter, ","));

            startIndexOfPage = req.getParameter("startIndex");
            endIndexOfPage = req.getParameter("endIndex");
            userSearchFilter = req.getParameter("userSearchFilter");
            selectedDirectory=req.getParameter("selectedDirectory");

            // Formats the current time as "yyyy-MM-dd HH:mm" and keeps only the part before the
            // space, giving today's date in the ISO form that UserDetails compares with
            // LocalDate.now().
            Calendar cal = Calendar.getInstance();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String currentDateTime = dateFormat.format(new Date(cal.getTimeInMillis()));
            String[] dateAndTime= currentDateTime.split(" ");
            currentDate=dateAndTime[0];
            LOGGER.info("current date :" +currentDate);

            // A blank start date becomes 1970-01-01 and a blank end date becomes today;
            // UserDetails treats exactly this pair as "no date filter".
            startDateFilter=req.getParameter("startDateFilter");
            if(StringUtils.isBlank(startDateFilter) || startDateFilter == null)
                startDateFilter = "1970-01-01";

            endDateFilter=req.getParameter("endDateFilter");
            if(StringUtils.isBlank(endDateFilter) || endDateFilter == null)
                endDateFilter = currentDate;

            if (userPerPage == null)
                userPerPage = UserManagementPluginCommonConstants.MO_NUMBER_OF_USER_PER_PAGE;
            // Reset on every request so UserDetails can set it to true only when an extra filter
            // actually applies.
            sortByLastLogin=settings.getSortByLastLogin();
            isAdditionalFilterActive = false;
            // This must run before initializeConfig, because getUserDetailsMap iterates
            // currentPageUsersList, which this call fills.
            UserDetails(req, resp);
            HashMap<String, Object> context = initializeConfig();
            resp.setContentType("text/html;charset=utf-8");
            // The template is written straight to the response writer as UTF-8 HTML.
            renderer.render(BULK_USER_MANAGEMENT_VM_PATH, context, resp.getWriter());
        } else {
            LOGGER.debug("You do not have administrator privilege to perform the Operation. ");
            // The error goes through the shared utility with status 401; nothing is rendered.
            userManagementUtility.sendErrorResponse("You do not have admin privileges to perform this action.", HttpServletResponse.SC_UNAUTHORIZED, resp);
        }
    }

    protected synchronized void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        LOGGER.debug("inside do get");
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        Boolean isAdmin=false;
        if (confluenceUser != null) {
            isAdmin=permissionManager.isSystemAdministrator(confluenceUser) || permissionManager.isConfluenceAdministrator(confluenceUser);
        }
        // maxUsersLicense is true when getMaxUsers() returns 0. Only otherwise is
        // evaluationLicense set: true for a valid evaluation license and false in every other
        // case. When maxUsersLicense is true, evaluationLicense keeps its earlier value, which
        // starts as null. doPost sets neither flag, so a POST renders whatever the last GET left.
        maxUsersLicense =(userManagementUtility.getMaxUsers() == 0);
        if(!maxUsersLicense){
            if(userManagementUtility.isEvaluationLicense()){
                if(userManagementUtility.isValidEvaluationLicense())
                    evaluationLicense=Boolean.TRUE;
                else
                    evaluationLicense=Boolean.FALSE;
            }else
                evaluationLicense=Boolean.FALSE;
        }
        LOGGER.debug("evaluationLicense :" +evaluationLicense);
        try{
            List<Directory> list=directoryManager.findAllDirectories();
            List<String> listNames=new ArrayList<>();
            listNames.add("All");
            for(Directory directory:list) {
                if(directory.isActive())
                    listNames.add(directory.getName());
            }
            directories=listNames;
        }catch(Exception e){
            LOGGER.error("Directories were not found:" + e.getMessage());
        }

        if(isAdmin) {
            if (req.getParameter("userPerPageGet") == null)
                userPerPage = UserManagementPluginCommonConstants.MO_NUMBER_OF_USER_PER_PAGE;
            else
                userPerPage = Integer.parseInt(req.getParameter("userPerPageGet"));

            if(req.getParameter("userType") ==null)
                userType="All";
            else
                userType=req.getParameter("userType");

            // The keyword is trimmed further down. The group filters below read the same parameter
            // names as in doPost, without the "Get" suffix.
            String searchKeyword = req.getParameter("usernameSearchKeywordGet");
            groupSearchKey = req.getParameter("groupSearchKey");
            if(groupSearchKey == null)
                groupSearchList = new ArrayList<>();
            else
                groupSearchList = Arrays.asList(StringUtils.split(groupSearchKey, ","));

            excludeGroupFilter = req.getParameter("excludeGroupFilter");
            if(excludeGroupFilter == null)
                excludeGroupFilterList = new ArrayList<>();
            else
                excludeGroupFilterList = Arrays.asList(StringUtils.split(excludeGroupFilter, ","));
            if (StringUtils.isNotBlank(searchKeyword))
                usernameSearchKeyword = searchKeyword.trim();
            else
                usernameSearchKeyword = "";
            startIndexOfPage = req.getParameter("startIndexGet");
            endIndexOfPage = req.getParameter("endIndexGet");
            userSearchFilter = req.getParameter("userSearchFilterGet");

            Calendar cal = Calendar.getInstance();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String currentDateTime = dateFormat.format(new Date(cal.getTimeInMillis()));

            String[] dateAndTime= currentDateTime.split(" ");
            currentDate=dateAndTime[0];
            LOGGER.error("current date :" +currentDate);

            startDateFilter=req.getParameter("startDateFilterGet");
            if(StringUtils.isBlank(startDateFilter) || startDateFilter == null)
                startDateFilter = "1970-01-01";

            endDateFilter=req.getParameter("endDateFilterGet");
            if(StringUtils.isBlank(endDateFilter) || endDateFilter == null)
                endDateFilter = currentDate;

            sortByLastLogin=settings.getSortByLastLogin();
            isAdditionalFilterActive = false;
            // UserDetails has to run before initializeConfig is evaluated as the render argument,
            // because getUserDetailsMap iterates the page list that UserDetails fills.
            UserDetails(req, resp);
            resp.setContentType("text/html;charset=utf-8");
            renderer.render(BULK_USER_MANAGEMENT_VM_PATH, initializeConfig(), resp.getWriter());
        } else {
            LOGGER.debug("You do not have administrator privilege to perform the Operation. ");
            userManagementUtility.sendErrorResponse("You do not have admin privileges to perform this action.", HttpServletResponse.SC_UNAUTHORIZED, resp);
        }
    }

    /**
     * Builds the model for BulkUserManagement.vm from the current field values. The service
     * objects (userAccessor, directoryManager, loginManager) are passed so the template can call
     * them directly.
     */
    private HashMap<String, Object> initializeConfig() {
        HashMap<String, Object> context = new HashMap<>();
        context.put("setting", settings.getBaseURL());
        context.put("userPerPage", userPerPage);
        context.put("usernameSearchKeyword", usernameSearchKeyword);
        context.put("startIndex",startIndex);
        context.put("endIndex",endIndex);
        context.put("userSearchFilter",userSearchFilter);
        context.put("currentPageUsersList", currentPageUsersList);
        context.put("userAccessor", userAccessor);
        context.put("directoryManager", directoryManager);
        context.put("usernameList", usernameList);
        context.put("numberOfRecordsPerPage", numberOfRecordsPerPage);
        context.put("selectedPage", selectedPage);
        context.put("numberOfPagesList", numberOfPagesList);
        context.put("maxUsersLicense", maxUsersLicense);
        context.put("groupSearchList", groupSearchList);
        context.put("contextPath", contextPathHolder.getContextPath());
        context.put("loginManager", loginManager);
        context.put("evaluationLicense",evaluationLicense);
        context.put("currentDate",currentDate);
        // Computed here, so currentPageUsersList must already be set by UserDetails; if it were
        // still null the loop would throw.
        context.put("moUserDetailsMap", getUserDetailsMap());
        context.put("directories",directories);
        context.put("selectedDirectory",selectedDirectory);
        context.put("startDateFilter",startDateFilter);
        context.put("endDateFilter",endDateFilter);
        context.put("sortByLastLogin",sortByLastLogin);
        context.put("userType",  userType);
        context.put("excludeGroupFilterList", excludeGroupFilterList);
        context.put("isAdditionalFilterActive", isAdditionalFilterActive);
        // Generates an XSRF token from the request held in ServletContextThreadLocal, so that
        // forms in the page can post back with a matching atl_token.
        context.put("atl_token", new SimpleXsrfTokenGenerator().generateToken(ServletContextThreadLocal.getRequest()));
        return context;
    }

    /**
     * Maps each username on the current page to its group names, directory name and a display
     * string for last login, for the template to look up by name.
     */
    private Map<String, MoUserUtility> getUserDetailsMap()
    {

        Map<String, MoUserUtility> userMapLogin = new HashMap<>();

        for (User user : currentPageUsersList)
        {
            String directory = null;
            List<String> group = userAccessor.getGroupNamesForUserName(user.getName());
            String logindate;
            // Objects.requireNonNull throws if the login manager has no login info for the user.
            // The date is formatted as weekday, day/abbreviated month/year and 12-hour time with
            // an AM/PM marker.
            if(Objects.requireNonNull(loginManager.getLoginInfo(user.getName())).getLastSuccessfulLoginDate()!=null) {
                logindate = new SimpleDateFormat("E, dd/MMM/yyyy hh:mm aaa").
                        format(loginManager.getLoginInfo(user.getName()).getLastSuccessfulLoginDate());
            }
            else {
                logindate="Never Logged In ";
                // For a user who never logged in, the crowd user is cast to TimestampedUser to
                // read its creation date, which is appended after a newline in dd/MM/yy form.
                Date createdDate=((TimestampedUser) crowdService.getUser(user.getName())).getCreatedDate();
                if(createdDate!=null) {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
                    logindate += "\nCreated on : "+sdf.format(createdDate);
                }
            }
            try
            {
                // If the user's directory cannot be found, the stack trace is printed and the
                // directory name stays null in the entry.
                directory = directoryManager.findDirectoryById(user.getDirectoryId()).getName();
            }
            catch (DirectoryNotFoundException e)
            {
                e.printStackTrace();
            }
            MoUserUtility moUserDetails = new MoUserUtility(group, directory, logindate);
            // Keyed by username, so a second user with the same name replaces the first.
            userMapLogin.put(user.getName(),moUserDetails);
        }
        return userMapLogin;
    }

    /**
     * Computes the filtered user list, the current page slice and the page labels from fields set
     * by the handlers; the req and resp arguments are not read.
     */
    public void UserDetails( HttpServletRequest  req, HttpServletResponse resp) {

        numberOfRecordsPerPage = userPerPage;

        // With no bounds given, shows page 1 covering indexes 1 to userPerPage. Otherwise
        // selectedPage = endIndex / userPerPage; for example 21..40 with 20 per page gives page 2.
        // Integer.parseInt throws if only one bound is blank, so both are expected together.
        if (StringUtils.isBlank(startIndexOfPage) && StringUtils.isBlank(endIndexOfPage)) {
            selectedPage = 1;
            startIndex = 1;
            endIndex = numberOfRecordsPerPage;
        }
        else {
            startIndex = Integer.parseInt(startIndexOfPage);
            endIndex = Integer.parseInt(endIndexOfPage);
            selectedPage = (endIndex / userPerPage);
        }

        // The filter name is matched case-insensitively and rewritten in canonical case; any
        // unknown value falls back to "AllUsers". All three branches make the same query and
        // differ only in that string.
        if (StringUtils.isBlank(userSearchFilter))
            userSearchFilter = "AllUsers";
        if(StringUtils.isBlank(usernameSearchKeyword))
            usernameSearchKeyword = "";

        if (StringUtils.equalsIgnoreCase(userSearchFilter, "ActiveUsers")) {
            userSearchFilter = "ActiveUsers";
            LOGGER.debug("usernameSearchKeyword :- "+usernameSearchKeyword.trim());
            usernameList = userManagementUtility
                    .getUserFromConfluenceUsingUsername(usernameSearchKeyword.trim(), userSearchFilter, groupSearchList, selectedDirectory);
        }
        else if (StringUtils.equalsIgnoreCase(userSearchFilter, "InactiveUsers")) {
            userSearchFilter = "InactiveUsers";
            usernameList = userManagementUtility
                    .getUserFromConfluenceUsingUsername(usernameSearchKeyword.trim(), userSearchFilter, groupSearchList, selectedDirectory);
        }
        else {
            userSearchFilter = "AllUsers";
            usernameList = userManagementUtility
                    .getUserFromConfluenceUsingUsername(usernameSearchKeyword.trim(), userSearchFilter, groupSearchList, selectedDirectory);
        }

        // The date filter is active unless the bounds are exactly the defaults;
        // LocalDate.now().toString() gives the same yyyy-MM-dd form as currentDate. Any userType
        // other than "All" restricts the result to licensed users.
        LocalDate dateNow = LocalDate.now();
        boolean isDateFilter = !startDateFilter.equals("1970-01-01") || !endDateFilter.equals(dateNow.toString());
        boolean onlyLicensedUsers = !userType.equals("All");
        // filterUsers runs only when at least one extra filter is set, and it also sets the flag
        // the template uses to show that filters are active.
        if(isDateFilter || onlyLicensedUsers || !excludeGroupFilterList.isEmpty()){
            isAdditionalFilterActive = true;
            usernameList=userManagementUtility.filterUsers(usernameList, isDateFilter, startDateFilter, endDateFilter, onlyLicensedUsers, excludeGroupFilterList);
        }
        // fetchUsersWithLastLoginFilter returns a list of lists; its first two parts are
        // concatenated in order to form the new ordering, so it must return at least two lists.
        if(sortByLastLogin){
            List<User> userListToReturn=new ArrayList<>();
            List<List<User>> resultList=userManagementUtility.fetchUsersWithLastLoginFilter(usernameList);
            userListToReturn.addAll(resultList.get(0));
            userListToReturn.addAll(resultList.get(1));
            usernameList = userListToReturn;
        }
        // Converts the 1-based inclusive bounds to 0-based, so 21..40 becomes 20..39.
        currentPageUsersList = getSelectedUsersForPagination(usernameList, startIndex - 1, endIndex - 1);

        // Ceiling division: 45 users at 20 per page gives 45 / 20 = 2, and 45 > 40 adds one, for 3
        // pages. An empty result gives 0 pages and an empty label list.
        numberOfPages = usernameList.size() / userPerPage;
        if (usernameList.size() > ((numberOfPages) * userPerPage))
            numberOfPages = numberOfPages + 1;

        // Page labels are the strings "1" to numberOfPages, used to build the pager.
        numberOfPagesList = new ArrayList<>();
        for (int i = 1; i <= numberOfPages; i++)
            numberOfPagesList.add("" + i);
    }

    /**
     * Copies an inclusive 0-based range, cut off at the list size: for 45 users and range 40..59,
     * only items 40 to 44 are returned. A start index at or past the size gives an empty list.
     */
    public List<User> getSelectedUsersForPagination(List<User> selectedUsers, Integer startIndex, Integer endIndex) {
        List<User> selectedUserPagination = new ArrayList<>();
        for (int i= startIndex; i <= endIndex && i < selectedUsers.size(); i++)
            selectedUserPagination.add(selectedUsers.get(i));
        return selectedUserPagination;
    }

}
