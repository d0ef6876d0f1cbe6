/*
 * Serves the admin page that configures automatic user deactivation and group removal: GET shows
 * the stored settings, and POST saves the submitted form and then schedules or unschedules the
 * background job. GET checks the licence state first and may redirect before the admin check. POST
 * checks for an admin first; a non-admin is sent to the login page for the admin role. Saved
 * values live in the settings object, and the render step reads it directly to build the template
 * context. The instance fields mirror form state and carry the formatted last and next run times
 * into the page. One servlet instance serves every request and shares these fields, so both
 * handlers are synchronized.
 */
package com.lanvirio.usermanagement.actions;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.user.UserRole;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginHandler;
import com.lanvirio.usermanagement.scheduler.UserDeactivateService;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;
import com.lanvirio.usermanagement.utils.CommonUserUtils;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet whose instance fields are overwritten on each request; only the two formatted run-time
 * strings are read back when the page is rendered.
 */
public class UserDeactivateAction extends HttpServlet {

    /**
     * Velocity template rendered as the response of both GET and a successful POST.
     */
    private static final String USER_DEACTIVATION_ACTION_PATH = "/templates/userDeactivate.vm";
    private static final Logger LOGGER = LoggerFactory.getLogger(UserDeactivateAction.class);
    /**
     * Produces day, abbreviated month name, four-digit year and 24-hour time with a trailing
     * space; no locale is passed, so the month name follows the JVM default locale.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter
            .ofPattern("dd MMM yyyy HH:mm:ss ");

    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer renderer;
    private final CommonUserUtils commonUserUtils;

    /**
     * Retrieves user information, such as getting user requests and responding to
     * user requests.
     */
    private final UserManager userManager;

    private final UserManagementPluginSettings settings;

    private final UserManagementPluginHandler pluginHandler;
    private final UserDeactivateService schedulerService;

    /**
     * These fields mirror the form between calls but are not passed to the template directly; the
     * context is rebuilt from settings instead.
     */
    private boolean autoDeactivateSubmitted;
    private String actionOnUser;
    private String limitDays;
    private String limitDaysForNeverLoggedUsers;
    /**
     * Starts as "0" and is replaced from settings once initializeForm runs.
     */
    private String dndPeriod = "0";
    private String mailPeriod = "0";
    private String mailtext;
    private String mailsubject;
    private boolean neverLoggedinUsers;
    private boolean mailNotification;
    private String[] excludeUsers;
    private List<String> excludeUsersList = new ArrayList<>();
    private String[] excludeGroups;
    private List<String> excludeGroupsList = new ArrayList<>();
    private String refreshInterval;
    private Integer customRefreshInterval;
    private String customRefreshIntervalUnit;
    private Boolean enableDebugLogs;
    private Boolean autoActivateSubmited;
    private Boolean reActivateUser;
    private Boolean addGroupsToReactiveUser;
    private String AddGroups = "";
    private ArrayList<String> addGroupsList;
    private Boolean addGroupsToActiveUser;
    private String groupsAssignToActiveUsers = "";
    private ArrayList<String> groupsListAssignToActiveUsers;
    private String[] groupSearchKey;
    private Boolean enableRegexForGroupsToRemove;
    private String regexPatternForExcludeGroups;
    private List<String> groupSearchList = new ArrayList<>();
    private boolean licenseValid;
    /**
     * Set by formatSchedulerTimes to a formatted time, or to "Never" / "Not Scheduled" when no
     * date is stored, and copied into the template context.
     */
    private String lastSchedulerRunTime;
    private String nextScheduledRunTime;

    public UserDeactivateAction(LoginUriProvider loginUriProvider,
                                TemplateRenderer renderer,
                                CommonUserUtils commonUserUtils,
                                UserDeactivateService schedulerService,
                                UserManager userManager,
                                UserManagementPluginSettings settings,
                                UserManagementPluginHandler pluginHandler) {
        this.loginUriProvider = loginUriProvider;
        this.renderer = renderer;
        this.commonUserUtils = commonUserUtils;
        this.userManager = userManager;
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.schedulerService = schedulerService;
    }

    /**
     * False both for anonymous requests, where getRemoteUser gives null, and for logged-in users
     * without admin rights.
     */
    public Boolean doValidate() {
        UserProfile user = userManager.getRemoteUser();
        return user != null && userManager.isAdmin(user.getUserKey());
    }

    // Handles GET request
    protected synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // A failed licence check ends the request here, before the admin check, without rendering
        // the page.
        if (!settings.checkLicenseValidation(response)) {
            return;
        }
        if (doValidate()) {
            try {
                LOGGER.info("Loading User Deactivate page");

                // Only non-trial licences must be registered and verified and must not have
                // expired; a trial licence skips both redirects.
                if(!settings.getLicenseType().equalsIgnoreCase("TRIAL")) {
                    if (!settings.isCustomerRegistered()) {
                        LOGGER.info("Customer not registered. Redirecting to Login Page.");
                        response.sendRedirect(settings.getBaseUrl() + "/plugins/servlet/crowd-user-mologin/dologin");
                        return;
                    }

                    if (!settings.getLicenseVerified() || settings.isLicenseExpired()) {
                        response.sendRedirect(settings.getBaseUrl() + "/plugins/servlet/crowd-user-molicense/doverify");
                        return;
                    }
                }

                // The list is rebuilt from the request, but initializeForm below replaces it with
                // the stored list.
                groupSearchList = new ArrayList<>();
                if (request.getParameterValues("groupSearchKey") != null) {
                    groupSearchKey = request.getParameterValues("groupSearchKey");
                    groupSearchList.addAll(Arrays.asList(groupSearchKey));
                }
                LOGGER.debug("group search list: " + groupSearchList);

                // Order matters: initializeForm loads the fields, formatSchedulerTimes fills the
                // two time strings, and rendering then reads those strings into the context.
                initializeForm();
                formatSchedulerTimes();
                renderUserDeactivationPage(response);

            } catch (Exception e) {
                // Logs the exception with a descriptive message
                LOGGER.error("An error occurred while loading the settings page: " + e.getMessage(), e);
                // Sends a 500 error response to notify clients of the failure
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        "An error occurred while loading the settings page. Please try again.");
            }
            return;
        }
        // Reached only when doValidate fails; the login URI is built from the current request URI
        // so the admin can return to this page after logging in.
        response.sendRedirect(loginUriProvider.getLoginUriForRole(commonUserUtils.getUri(request), UserRole.ADMIN)
                .toASCIIString());
    }

    // Handles POST request
    protected synchronized void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Unlike GET, POST performs no licence check before this admin check.
        if (!doValidate()) {
            response.sendRedirect(loginUriProvider.getLoginUriForRole(commonUserUtils.getUri(request), UserRole.ADMIN)
                    .toASCIIString());
            return;
        }
        try {
            LOGGER.debug("User Deactivate execute action submitted");
            // BooleanUtils accepts values such as "true", "on" or "yes" case-insensitively, and a
            // missing parameter gives false, so an absent checkbox never updates the reactivation
            // setting.
            autoActivateSubmited = BooleanUtils.toBoolean(request.getParameter("autoActivateSubmited"));
            if (BooleanUtils.toBoolean(autoActivateSubmited)) {
                LOGGER.debug("autoActivateSubmited...");
                reActivateUser = BooleanUtils.toBoolean(request.getParameter("reActivateUser"));
                settings.setReActivateUser(reActivateUser);
            }
            // Only when this flag is true are the deactivation settings saved and the scheduler
            // touched; otherwise POST just re-renders the stored settings.
            autoDeactivateSubmitted = BooleanUtils.toBoolean(request.getParameter("autoDeactivateSubmitted"));
            if (autoDeactivateSubmitted && doValidate()) {
                LOGGER.debug("Auto Deactivate submitted");
                groupSearchList = new ArrayList<>();
                if (request.getParameterValues("groupSearchKey") != null) {
                    groupSearchKey = request.getParameterValues("groupSearchKey");
                    groupSearchList.addAll(Arrays.asList(groupSearchKey));
                }

                // Fresh lists on every submit mean an absent parameter saves an empty list; for
                // example, clearing every excluded user sends no excludeUsers values and wipes the
                // stored exclusions.
                excludeUsersList = new ArrayList<>();
                excludeGroupsList = new ArrayList<>();
                if (request.getParameterValues("excludeUsers") != null) {
                    excludeUsers = request.getParameterValues("excludeUsers");
                    excludeUsersList.addAll(Arrays.asList(excludeUsers));
                }
                if (request.getParameterValues("excludeGroups") != null) {
                    excludeGroups = request.getParameterValues("excludeGroups");
                    excludeGroupsList.addAll(Arrays.asList(excludeGroups));
                }

                LOGGER.debug("group search list: " + groupSearchList);

                LOGGER.info("Number of days: " + request.getParameter("limitDays")
                        + " actionOnUser: " + request.getParameter("actionOnUser")
                        + " deactivateNeverLoggedInUser: " + request.getParameter("neverLoggedinUsers")
                        + " noOfDaysForNeverLoggedUsers: " + request.getParameter("limitDaysForNeverLoggedUsers")
                        + " excludeUsersList: " + excludeUsersList
                        + " excludeGroupsList: " + excludeGroupsList
                        + "mailPeriod: " + request.getParameter("mailPeriod"));

                // These are read before saving so they can be compared with the previously stored
                // interval values.
                String newRefreshInterval = request.getParameter("refreshInterval");
                String newCustomRefreshInterval = request.getParameter("customRefreshInterval");
                String newCustomRefreshIntervalUnit = request.getParameter("customRefreshIntervalUnit");
                
                // Objects.equals treats two nulls as equal; the stored custom interval is turned
                // into text first, so a stored 5 becomes "5" and matches a submitted "5".
                boolean intervalChanged = !Objects.equals(newRefreshInterval, settings.getRefreshInterval()) ||
                        !Objects.equals(newCustomRefreshInterval, String.valueOf(settings.getCustomRefreshInterval())) ||
                        !Objects.equals(newCustomRefreshIntervalUnit, settings.getCustomRefreshIntervalUnit());

                // A missing or non-numeric limitDays falls back to 30, and the other numbers fall
                // back to 0. Boolean.parseBoolean is true only for "true" (any case), so "on"
                // saves false here, unlike the BooleanUtils checks above.
                pluginHandler.saveUserManagementSettings(parseLongOrDefault(request.getParameter("limitDays"), 30L),
                        parseLongOrDefault(request.getParameter("limitDaysForNeverLoggedUsers"), 0L),
                        parseLongOrDefault(request.getParameter("dndPeriod"), 0L),
                        parseLongOrDefault(request.getParameter("mailPeriod"), 0L),
                        Boolean.parseBoolean(request.getParameter("neverLoggedinUsers")),
                        Boolean.parseBoolean(request.getParameter("mailNotification")),
                        request.getParameter("mailtext"),
                        request.getParameter("mailsubject"),
                        excludeUsersList,
                        excludeGroupsList,
                        groupSearchList,
                        request.getParameter("actionOnUser"),
                        request.getParameter("refreshInterval"),
                        request.getParameter("customRefreshInterval"),
                        request.getParameter("customRefreshIntervalUnit"),
                        Boolean.parseBoolean(request.getParameter("enableRegexForGroupsToRemove")),
                        request.getParameter("regexPatternForExcludeGroups"));

                // A changed interval first clears the existing job so the following schedule call
                // uses the new interval; with "none", handleActionOnUser does the unscheduling
                // itself.
                if (intervalChanged && !"none".equals(request.getParameter("actionOnUser"))) {
                    LOGGER.debug("Interval settings changed, re-scheduling job...");
                    schedulerService.unschedule();
                    handleActionOnUser(request.getParameter("actionOnUser")); 
                } else {
                    handleActionOnUser(request.getParameter("actionOnUser")); 
                }

                LOGGER.debug("Settings Saved");
            }
        } catch (Exception e) {
            LOGGER.error("An error occurred while saving settings, please refer logs for more info", e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "An error occurred while saving settings, please refer logs for more info");
            return;
        }
        // Formatting runs after handleActionOnUser so the page shows the run times it may have
        // just changed.
        formatSchedulerTimes();
        renderUserDeactivationPage(response);
    }

    /**
     * A null actionOnUser makes the String switch throw NullPointerException, and getLocalHost may
     * throw UnknownHostException; both propagate to doPost's catch.
     */
    private void handleActionOnUser(String actionOnUser) throws UnknownHostException, SchedulerServiceException {
        Date currentTime = new Date();
        InetAddress node = InetAddress.getLocalHost();
        String action;
        switch (actionOnUser) {
            case "autoDeactivateUser":
                action = "Auto Deactivate User";
                break;
            case "removeGroupsFromUsers":
                action = "Remove Groups From Users";
                break;
            // Any value other than the two named actions, "none" included, takes this default
            // label.
            default:
                action = "Remove Groups From Users and Auto Deactivate User";
                break;
        }

        // "none" stops the job and clears both stored times, so the page then shows "Never" and
        // "Not Scheduled".
        if ("none".equals(actionOnUser)) {
            schedulerService.unschedule();
            settings.setLastSchedulerRunTime(null);
            settings.setNextScheduledRunTime(null);
        } else {
            LOGGER.debug("Invoking the schedulerService...");
            // A scheduling failure is only logged, so the POST still renders normally; the last
            // run time is recorded as the current time only if schedule returns without an
            // exception.
            try {
                schedulerService.schedule();
                settings.setLastSchedulerRunTime(currentTime);
            } catch (Exception e) {
                LOGGER.error("Failed to schedule job", e);
            }
        }
    }

    private void formatSchedulerTimes() {
        Date lastRunTime = settings.getLastSchedulerRunTime();
        Date nextRunTime = settings.getNextScheduledRunTime();
        
        // The stored Date is converted through the JVM's default time zone before formatting, so
        // the displayed clock time depends on the server zone.
        lastSchedulerRunTime = lastRunTime != null ? 
            DATE_TIME_FORMATTER.format(LocalDateTime.ofInstant(lastRunTime.toInstant(), ZoneId.systemDefault())) : "Never";
        nextScheduledRunTime = nextRunTime != null ? 
            DATE_TIME_FORMATTER.format(LocalDateTime.ofInstant(nextRunTime.toInstant(), ZoneId.systemDefault())) : "Not Scheduled";
    }

    /**
     * Returns the parsed value or the default; for example, "45" gives 45, while null, "", "4.5"
     * or a number beyond the long range gives the default, and parse failures are logged at debug
     * level.
     */
    private long parseLongOrDefault(String value, long defaultValue) {
        try {
            return value != null ? Long.parseLong(value) : defaultValue;
        } catch (NumberFormatException e) {
            LOGGER.debug("Failed to parse long from value: {}. Using default: {}", value, defaultValue, e);
            return defaultValue;
        }
    }

    /**
     * Each render builds a new context, so the page reflects settings saved earlier in the same
     * POST.
     */
    private void renderUserDeactivationPage(HttpServletResponse response) throws IOException {
        HashMap<String, Object> context = initialiseUserDeactivationAction();
        // The content type with charset is set before getWriter, because the writer's encoding is
        // fixed once it is obtained.
        response.setContentType("text/html;charset=utf-8");
        renderer.render(USER_DEACTIVATION_ACTION_PATH, context, response.getWriter());
    }

    /**
     * Copies every stored setting into the instance fields; the raw time strings set here are
     * immediately replaced by formatSchedulerTimes at the end.
     */
    public void initializeForm() {
        LOGGER.debug("initializing form...");
        limitDays = String.valueOf(settings.getNumberOfDays());
        limitDaysForNeverLoggedUsers = String.valueOf(settings.getNumberOfDaysForNeverLoggedUsers());
        dndPeriod = String.valueOf(settings.getDoNotDeactivatePeriod());
        mailPeriod = String.valueOf(settings.getMailPeriod());
        mailtext = String.valueOf(settings.getMailText());
        mailsubject = String.valueOf(settings.getSubText());
        neverLoggedinUsers = settings.getAutoDeactivateNeverLoggedInUser();
        mailNotification = settings.getMailNotification();
        excludeUsersList = settings.getExcludeUsersList();
        excludeGroupsList = settings.getExcludeGroupsList();
        groupSearchList = settings.getGroupsToRemoveList();
        actionOnUser = settings.getActionOnUser();
        refreshInterval = settings.getRefreshInterval();
        customRefreshInterval = settings.getCustomRefreshInterval();
        customRefreshIntervalUnit = settings.getCustomRefreshIntervalUnit();
        reActivateUser = settings.getReActivateUser();
        addGroupsToReactiveUser = settings.getAddGroupsToReactiveUser();
        // The cast requires the settings to return an ArrayList or null; any other List
        // implementation throws ClassCastException, which doGet turns into a 500.
        addGroupsList = (ArrayList<String>) settings.getAddGroups();
        addGroupsToActiveUser = settings.getAddGroupsToActiveUser();
        groupsListAssignToActiveUsers = settings.getGroupsAssignToActiveUsers();
        enableRegexForGroupsToRemove = settings.getEnableRegexForGroups();
        regexPatternForExcludeGroups = settings.getRegexPattenForGroups();
        // String.valueOf on a null Date yields the text "null", which the formatSchedulerTimes
        // call below overwrites.
        lastSchedulerRunTime = String.valueOf(settings.getLastSchedulerRunTime());
        nextScheduledRunTime = String.valueOf(settings.getNextScheduledRunTime());
        formatSchedulerTimes();
    }

    /**
     * Form values come straight from settings, while the run-time strings come from fields, so
     * formatSchedulerTimes must run before this method for current times to appear.
     */
    public HashMap<String, Object> initialiseUserDeactivationAction() {
        HashMap<String, Object> context = new HashMap<>();

        context.put("limitDays", String.valueOf(settings.getNumberOfDays()));
        context.put("limitDaysForNeverLoggedUsers", String.valueOf(settings.getNumberOfDaysForNeverLoggedUsers()));
        context.put("dndPeriod", String.valueOf(settings.getDoNotDeactivatePeriod()));
        context.put("mailPeriod", String.valueOf(settings.getMailPeriod()));
        context.put("mailtext", settings.getMailText());
        context.put("mailsubject", settings.getSubText());
        context.put("neverLoggedinUsers", settings.getAutoDeactivateNeverLoggedInUser());
        context.put("mailNotification", settings.getMailNotification());
        context.put("excludeUsersList", settings.getExcludeUsersList());
        context.put("excludeGroupsList", settings.getExcludeGroupsList());
        context.put("groupSearchList", settings.getGroupsToRemoveList());
        context.put("actionOnUser", settings.getActionOnUser());
        context.put("refreshInterval", settings.getRefreshInterval());
        context.put("customRefreshInterval", settings.getCustomRefreshInterval());
        context.put("customRefreshIntervalUnit", settings.getCustomRefreshIntervalUnit());
        context.put("reActivateUser", settings.getReActivateUser());
        context.put("addGroupsToReactiveUser", settings.getAddGroupsToReactiveUser());
        context.put("addGroupsList", settings.getAddGroups());
        context.put("addGroupsToActiveUser", settings.getAddGroupsToActiveUser());
        context.put("groupsListAssignToActiveUsers", settings.getGroupsAssignToActiveUsers());
        context.put("enableRegexForGroupsToRemove", settings.getEnableRegexForGroups());
        context.put("regexPatternForExcludeGroups", settings.getRegexPattenForGroups());
        // The settings object itself is exposed so the template can read values that are not
        // listed separately here.
        context.put("settings", settings);
        // Group and user listings are fetched on every render to fill the selection lists in the
        // form.
        context.put("crowdUserGroups", commonUserUtils.getAllGroups());
        context.put("crowdUsers", commonUserUtils.getAllUsers("", false, false, 0L, 0));
        // These two are the only values taken from instance fields rather than from settings.
        context.put("lastSchedulerRunTime", lastSchedulerRunTime);
        context.put("nextScheduledRunTime", nextScheduledRunTime);
        // Remaining licence days are computed on each render rather than cached in a field.
        context.put("remainingLicenseDays", commonUserUtils.getRemainingLicenseDays());
        return context;
    }
}
