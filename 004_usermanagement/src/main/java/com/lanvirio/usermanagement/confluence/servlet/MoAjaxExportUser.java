package com.lanvirio.usermanagement.confluence.servlet;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.login.LoginInfo;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.user.TimestampedUser;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.google.gson.Gson;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;
import com.lanvirio.usermanagement.confluence.scheduler.UserDeactivaterScheduler;
import com.lanvirio.usermanagement.confluence.utility.ConfluenceUserManagementUtility;

import java.io.IOException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.Generated;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ConfluenceComponent
public class MoAjaxExportUser extends HttpServlet {


    private static Logger LOGGER = LoggerFactory.getLogger(MoAjaxExportUser.class);

    private UserAccessor userAccessor;
    private DirectoryManager directoryManager;
    private UserDeactivaterScheduler userDeactivaterScheduler;

    private UserManagementPluginSettings settings;

    private PermissionManager permissionManager;

    private LoginManager loginManager;

    private Date date;

    private Format format;

    private Boolean LimitExceeded = false;

    private ConfluenceUserManagementUtility usermanagementutils;

    private CrowdService crowdService;



    public MoAjaxExportUser(final ConfluenceUserManagementUtility usermanagementutils, UserAccessor userAccessor,
                            DirectoryManager directoryManager, final UserDeactivaterScheduler userDeactivaterScheduler, PermissionManager permissionManager,
                            LoginManager loginManager, final UserManagementPluginSettings settings,
                            CrowdService crowdService
    ) {

        this.usermanagementutils = usermanagementutils;
        this.userAccessor = userAccessor;
        this.directoryManager = directoryManager;
        this.userDeactivaterScheduler = userDeactivaterScheduler;
        this.permissionManager = permissionManager;
        this.loginManager = loginManager;
        this.settings = settings;
        this.crowdService = crowdService;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("inside MoAjaxExportUser do get ");

        // Redirect to the export UI if the max users set is 0 which means no license is applied.
        if (this.usermanagementutils.getMaxUsers() == 0) {
            LOGGER.debug("No license found for app. Bulk User management plugin will not work unless app license is applied.");
            response.sendRedirect("/admin/plugins/confluence-user-management/importexport.action");
            return;
        }

        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();

        Boolean isAdmin = false;
        Boolean isEvaluationLicensefound = false;

        if(usermanagementutils.isEvaluationLicense() && usermanagementutils.isValidEvaluationLicense()){
            isEvaluationLicensefound = true;
            LOGGER.debug("Evaluation license found for app. Operations will be allowed for only 100 users for exporting users");
        }
        if (isEvaluationLicensefound) {
            int exportUsersFlagEvalLicense = this.settings.getExportUsersFlagEvalLicense();
            this.settings.setExportUsersFlagEvalLicense(--exportUsersFlagEvalLicense);

            if (exportUsersFlagEvalLicense < 0) {
                LimitExceeded = true;
                LOGGER.error("Evaluation license found for app. Export Users functionality can be used only once.");
                if (StringUtils.contains(request.getHeader("Referer"), "bulkusermanagement")) {
                    response.sendRedirect("/plugins/servlet/usermanagement/bulkusermanagementaction");      // Redirect to User Details UI
                } else {
                    response.sendRedirect("/admin/plugins/confluence-user-management/importexport.action");     // Redirect to Export UI
                }
                return;
            }
        }

        if (confluenceUser != null) {
            isAdmin = this.permissionManager.isSystemAdministrator(confluenceUser)
                    || this.permissionManager.isConfluenceAdministrator(confluenceUser);
        }
        LOGGER.debug("AjaxCallsServlet confluence user = " + (confluenceUser != null ? confluenceUser.getName() : null)
                + " has admin permission  = " + isAdmin);
        if (isAdmin) {
            boolean Username = Boolean.parseBoolean(request.getParameter("name"));
            boolean Email = Boolean.parseBoolean(request.getParameter("email"));
            boolean FullName = Boolean.parseBoolean(request.getParameter("FullName"));
            boolean Groups = Boolean.parseBoolean(request.getParameter("Groups"));
            boolean Status = Boolean.parseBoolean(request.getParameter("Status"));
            boolean directory = Boolean.parseBoolean(request.getParameter("Directory"));
            boolean LastLoginDate = Boolean.parseBoolean(request.getParameter("LastLoginDate"));
            boolean CreationDate = Boolean.parseBoolean(request.getParameter("CreationDate"));
            String fileName = "./ConfluenceUserList.csv";
            // Set before the writer is used, since a long export commits the response early.
            response.setHeader("Content-Disposition", "attachment; filename=" + fileName);
            CSVPrinter printer = new CSVPrinter(response.getWriter(), CSVFormat.DEFAULT);
            List<User> users;

            LocalDate dateNow = LocalDate.now();

            /**
             * ---------------------------------------------------------------------------------------------------------------------------------------------
             * Export users on the basis of filters and search key applied
             * ---------------------------------------------------------------------------------------------------------------------------------------------
            */
            if (StringUtils.contains(request.getHeader("Referer"), "bulkusermanagement")) {
                List<String> groupSearchKeyList;
                if(request.getParameter("groupSearchKey")==null)
                {
                    groupSearchKeyList = new ArrayList<>();
                }
                else {
                    String groupSearchKey = request.getParameter("groupSearchKey").replaceAll("[\\[\\]]", "");
                    groupSearchKeyList = Arrays.asList(StringUtils.split(groupSearchKey, ","));
                    groupSearchKeyList.removeAll(Arrays.asList(null, ""));
                }

                String usernameSearchKeyword;
                if(request.getParameter("usernameSearchKeyword")==null)
                {
                    usernameSearchKeyword = "";
                }else{
                    usernameSearchKeyword = request.getParameter("usernameSearchKeyword");
                }

                String userSearchFilter = request.getParameter("userSearchFilter").trim();

                String selectedDirectory;
                if(request.getParameter("selectedDirectory")==null)
                {
                    selectedDirectory = "All";
                }else{
                    selectedDirectory = request.getParameter("selectedDirectory");
                }

                String startDateFilter;
                if(request.getParameter("startDateFilter")==null)
                {
                    startDateFilter = "1970-01-01";
                }else{
                    startDateFilter = request.getParameter("startDateFilter");
                }

                String endDateFilter;
                if(request.getParameter("endDateFilter")==null)
                {
                    endDateFilter = dateNow.toString();
                }else{
                    endDateFilter = request.getParameter("endDateFilter");
                }

                boolean isDateFilter = !startDateFilter.equals("1970-01-01") || !endDateFilter.equals(dateNow.toString());

                List<String> excludeGroupList;
                if(request.getParameter("excludeGroupFilter")==null)
                {
                    excludeGroupList = new ArrayList<>();
                }else{
                    String excludeGroup = request.getParameter("excludeGroupFilter").replaceAll("[\\[\\]]", "");
                    excludeGroupList = Arrays.asList(StringUtils.split(excludeGroup, ","));
                    excludeGroupList.removeAll(Arrays.asList(null, ""));
                }

                String userType;
                if(request.getParameter("userType")==null)
                {
                    userType = "All";
                }else{
                    userType = request.getParameter("userType");
                }
                boolean onlyLicensedUsers = !userType.equals("All");

                users = usermanagementutils.getUserFromConfluenceUsingUsername(usernameSearchKeyword, userSearchFilter, groupSearchKeyList, selectedDirectory);
                users = usermanagementutils.filterUsers(users, isDateFilter, startDateFilter, endDateFilter, onlyLicensedUsers, excludeGroupList);

                String selectedUsers = request.getParameter("selectedUsers");
                String[] selectedUsernames =  new Gson().fromJson(selectedUsers, String[].class);

                //Export the selected users if any, otherwise the filtered users
                if (selectedUsernames.length > 0) {
                    List<User> selectedUser = new ArrayList<>();
                    for (String username : selectedUsernames) {
                        User user = crowdService.getUser(username);
                        selectedUser.add(user);
                    }
                    users = selectedUser;
                }
            } else {
                users = usermanagementutils.getUserFromConfluenceUsingUsername("", "AllUsers", new ArrayList<>(), "All");
            }

            Object[] ExportUserPrintRecord = new Object [8];

            // Locals, not the fields: two exports may run at once on this one servlet.
            Date date;
            Format format = new SimpleDateFormat(" dd/MMM/yyyy hh:mm aaa");
            int count = 0;
            int allowedUsers = 0;

            if(!Username && !Email && !FullName && !Groups && !Status && !directory && !LastLoginDate && !CreationDate)
            {
                printer.printRecord("Username", "Email", "FullName", "Groups", "Status", "Directory", "LastLoginDate", "CreationDate");

                for(User user : users)
                {
                    LoginInfo loginInfo = loginManager.getLoginInfo(user.getName());
                    LOGGER.debug("Loginfo for user : " + user.getName() + " is : " + loginInfo);

                    String lastLoginInfo = "";
                    String creationDate = "";

                    //Setting time stamp for last login date
                    if(loginInfo != null && loginInfo.getLastSuccessfulLoginDate() != null )
                    {
                        date = new Date(loginInfo.getLastSuccessfulLoginDate().getTime());
                        lastLoginInfo = format.format(date);
                    }
                    else {
                        //if user has never logged in just show Never Logged In.
                        lastLoginInfo = "Never Logged In";
                    }

                    //Setting time stamp for creation date
                    TimestampedUser timestampedUser = (TimestampedUser)user;
                    creationDate = format.format(new Date(timestampedUser.getCreatedDate().getTime()));

                    try {
                        printer.printRecord(user.getName(), user.getEmailAddress(), user.getDisplayName(),
                                userAccessor.getGroupNamesForUserName(user.getName()), user.isActive(), directoryManager.findDirectoryById(user.getDirectoryId()).getName(),
                                lastLoginInfo, creationDate);
                    } catch (DirectoryNotFoundException e) {
                            throw new RuntimeException(e);
                    }

                    allowedUsers++;
                        /* If evaluation license is found we allow export of only 50 users.
                           If value of allowedUsers reaches 50 and app evaluation license is found export operation is stopped.
                         */
                    if(isEvaluationLicensefound && allowedUsers >= 50){
                        break;
                    }

                }
            }
            else {
                if(Username){
                    /*
                    Since printer.printRecord takes the arguments in the form of array we need to insert data in this format.
                     */
                    ExportUserPrintRecord[count] = "Username";
                    count++;
                }
                if(Email) {
                    ExportUserPrintRecord[count] = "Email";
                    count++;
                }
                if(FullName) {
                    ExportUserPrintRecord[count]= "FullName";
                    count++;
                }
                if(Groups) {
                    ExportUserPrintRecord[count] = "Groups";
                    count++;
                }
                if(Status) {
                    ExportUserPrintRecord[count] = "Status";
                    count++;
                }
                if(directory) {
                    ExportUserPrintRecord[count] = "Directory";
                    count++ ;
                }
                if(LastLoginDate) {
                    ExportUserPrintRecord[count] = "LastLoginDate";
                    count++;
                }
                if(CreationDate)
                {
                    ExportUserPrintRecord[count] = "CreationDate";
                    count++;
                }

                printer.printRecord(ExportUserPrintRecord);

                for(User user : users)
                {
                    Object[] InformationOfUser = new Object[8];
                    LoginInfo loginInfo = loginManager.getLoginInfo(userAccessor.getUserByName(user.getName()));

                    int infoIndex = 0;

                    if(Username)
                    {
                        LOGGER.debug("user name " + user.getName());
                        InformationOfUser[infoIndex] = user.getName();
                        infoIndex++;

                    }
                    if(Email)
                    {
                        InformationOfUser[infoIndex] = user.getEmailAddress();
                        infoIndex++;
                    }
                    if(FullName)
                    {

                        InformationOfUser[infoIndex] = user.getDisplayName();
                        infoIndex++;
                    }
                    if(Groups)
                    {

                        InformationOfUser[infoIndex] = userAccessor.getGroupNamesForUserName(user.getName());
                        infoIndex++;
                    }

                    if(Status)
                    {

                        InformationOfUser[infoIndex] = user.isActive();
                        infoIndex++;
                    }

                    if(directory)
                    {
                        try {
                            InformationOfUser[infoIndex] = directoryManager.findDirectoryById(user.getDirectoryId()).getName();
                        }catch (DirectoryNotFoundException e){
                            e.printStackTrace();
                        }
                        infoIndex++;
                    }


                    if(LastLoginDate)
                    {

                        if(loginInfo != null && loginInfo.getLastSuccessfulLoginDate() != null )
                        {
                            date = new Date(loginInfo.getLastSuccessfulLoginDate().getTime());
                            LOGGER.debug("last login time :" + format.format(date));
                            InformationOfUser[infoIndex] = format.format(date);
                        }
                        else {
                            InformationOfUser[infoIndex] = "Never Logged In ";
                        }
                        infoIndex++;

                    }

                    if (CreationDate && user instanceof TimestampedUser) {
                        TimestampedUser timestampedUser = (TimestampedUser) user;
                        if (timestampedUser.getCreatedDate() != null) {
                            long userCreatedTime = timestampedUser.getCreatedDate().getTime();
                            date = new Date(userCreatedTime);
                            String formattedDate = format.format(date);
                            if (formattedDate != null && !formattedDate.isEmpty()) {
                                InformationOfUser[infoIndex++] = formattedDate;
                            }
                        }
                        else {
                            LOGGER.warn("CreatedDate is null for user: " + timestampedUser.getName());
                        }
                    }
                    else {
                        LOGGER.warn("Invalid user instance.");
                    }

                    printer.printRecord(InformationOfUser);

                    allowedUsers++;

                        /*
                        With an evaluation license only 50 users are exported.
                         */
                    if(isEvaluationLicensefound && allowedUsers >= 50){
                        break;
                    }
                }
            }
        } else {

            LOGGER.debug("You do not have administrator privilege to Perform the Operation. ");
            sendErrorResponse("Error_Admin_Privilege", response);
        }
    }

    /** send message to frontend in case of any error by the backend.
     * @param errorMessages is a string containing the error message to be send.
     * @param resp is the response send by the server.
     * @throws IOException e.
     */

    private void sendErrorResponse(String errorMessages, HttpServletResponse resp) throws IOException {
        resp.setContentType("application/json");
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

        resp.getOutputStream().write(errorMessages.getBytes());
        resp.getOutputStream().close();
    }

    @Generated
    public UserAccessor getUserAccessor() {
        return userAccessor;
    }

    @Generated
    public DirectoryManager getDirectoryManager() {
        return directoryManager;
    }

    @Generated
    public UserDeactivaterScheduler getUserDeactivaterScheduler() {
        return userDeactivaterScheduler;
    }

    @Generated
    public UserManagementPluginSettings getSettings() {
        return settings;
    }

    @Generated
    public PermissionManager getPermissionManager() {
        return permissionManager;
    }

    @Generated
    public LoginManager getLoginManager() {
        return loginManager;
    }

    @Generated
    public Date getDate() {
        return date;
    }

    @Generated
    public Format getFormat() {
        return format;
    }

    @Generated
    public Boolean getLimitExceeded() {
        return LimitExceeded;
    }

    @Generated
    public ConfluenceUserManagementUtility getUsermanagementutils() {
        return usermanagementutils;
    }

    @Generated
    public CrowdService getCrowdService() {
        return crowdService;
    }

    @Generated
    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    @Generated
    public void setDirectoryManager(DirectoryManager directoryManager) {
        this.directoryManager = directoryManager;
    }

    @Generated
    public void setUserDeactivaterScheduler(UserDeactivaterScheduler userDeactivaterScheduler) {
        this.userDeactivaterScheduler = userDeactivaterScheduler;
    }

    @Generated
    public void setSettings(UserManagementPluginSettings settings) {
        this.settings = settings;
    }

    @Generated
    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    @Generated
    public void setLoginManager(LoginManager loginManager) {
        this.loginManager = loginManager;
    }

    @Generated
    public void setDate(Date date) {
        this.date = date;
    }

    @Generated
    public void setFormat(Format format) {
        this.format = format;
    }

    @Generated
    public void setLimitExceeded(Boolean limitExceeded) {
        LimitExceeded = limitExceeded;
    }

    @Generated
    public void setUsermanagementutils(ConfluenceUserManagementUtility usermanagementutils) {
        this.usermanagementutils = usermanagementutils;
    }

    @Generated
    public void setCrowdService(CrowdService crowdService) {
        this.crowdService = crowdService;
    }
}
