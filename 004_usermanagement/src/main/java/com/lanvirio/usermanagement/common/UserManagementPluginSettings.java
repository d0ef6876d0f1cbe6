/*
 * Reads and writes the plugin's configuration in one global SAL PluginSettings store, converting
 * each value to and from the strings and string lists that store holds. Most setters normalise
 * their input: booleans become "true" or "false", numbers go through String.valueOf, and blanks
 * become defaults. Most getters apply a default when a key is missing or blank, so callers get a
 * usable value before an admin saves anything. Two group-list getters fall back to a live Crowd
 * group search, and the base URL comes from SAL ApplicationProperties. Audit entries are stored as
 * JSON strings, which getLogsToDisplay decodes with Gson and filters.
 */
package com.lanvirio.usermanagement.common;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.google.gson.Gson;
import com.lanvirio.usermanagement.confluence.common.CommonAuditLogDetails;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jsoup.Jsoup;

/**
 * This is a wrapper class which has application's base URL
 * and plugin's license key stored in Plugin Settings.
 */
public class UserManagementPluginSettings {

    private static Log LOGGER = LogFactory.getLog(UserManagementPluginSettings.class);
    private ApplicationProperties applicationProperties;
    private PluginSettingsFactory pluginSettingsFactory;
    /**
     * The single store that every accessor below reads and writes. The constructor fills it from
     * createGlobalSettings, so keys live in the application-wide scope. setPluginSettings can swap
     * it, after which all accessors use the new store.
     */
    private PluginSettings pluginSettings;
    private CrowdService crowdService;

    public UserManagementPluginSettings(PluginSettingsFactory pluginSettingsFactory, CrowdService crowdService, ApplicationProperties applicationProperties) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        // The global settings object is obtained once here and reused for the life of this
        // instance, rather than re-created per call.
        this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
        this.crowdService = crowdService;
        this.applicationProperties = applicationProperties;
    }

    public String getBaseURL() {
        // UrlMode.ABSOLUTE asks SAL for the full base URL, including scheme and host, rather than
        // a relative or context-only path.
        String baseURL = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
        LOGGER.debug("Returning application's base URL : "+ baseURL);
        return baseURL;
    }


    /**
     * @return Offline License Key
     */
    public String getOfflineLicenseKey() {
        // A missing or whitespace-only value reads as "". The setter also stores "" for blank
        // input, so callers can test isEmpty without a null check.
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.usermanagement.OFFLINE_LICENSE_KEY"), "");
    }

    /**
     * Used For Offline Verification of License
     * @param licenseKey
     */
    public void setOfflineLicenseKey(String licenseKey) {
        pluginSettings.put("lanvirio.usermanagement.OFFLINE_LICENSE_KEY", StringUtils.defaultIfBlank(licenseKey, ""));
    }

    /**
     * @return Number of days after which the users need to be deactivated set by Admin
     */
    public long getNumberOfDays() {
        // A missing or blank value falls back to DEAFULT_NUMBER_OF_DAYS. createInteger reads the
        // text the way Integer.decode does, so non-numeric text throws NumberFormatException. A
        // number beyond int range also fails here, even though the setter accepts any long. The
        // int is widened to long on return.
        String numberOfDays = StringUtils.defaultIfBlank((String) pluginSettings.get(UserManagementPluginCommonConstants.NUMBER_OF_USER_INACTIVE_DAYS.getKey()), UserManagementPluginCommonConstants.DEAFULT_NUMBER_OF_DAYS);
        return NumberUtils.createInteger(numberOfDays);
    }

    /**
     * @param numberOfDays Sets Number of days after which the users need to be deactivated set by the Admin
     */
    public void setNumberOfDays(long numberOfDays) {
        // String.valueOf(long) stores plain decimal text such as "90", which getNumberOfDays
        // parses back as long as it fits in an int.
        pluginSettings.put(UserManagementPluginCommonConstants.NUMBER_OF_USER_INACTIVE_DAYS.getKey(), String.valueOf(numberOfDays));
    }
    /**
     * @return Number of days after which the users need to be deactivated after user creation set by Admin
     */
    public long getNumberofDaysAfterUserCreation() {
        // Uses the same default and parsing rules as getNumberOfDays but its own key, so the two
        // day thresholds are set independently.
        String daysAfterCreation = StringUtils.defaultIfBlank((String) pluginSettings.get(UserManagementPluginCommonConstants.NUMBER_OF_DAYS_AFTER_USER_CREATION.getKey()), UserManagementPluginCommonConstants.DEAFULT_NUMBER_OF_DAYS);
        return NumberUtils.createInteger(daysAfterCreation);
    }
    /**
     * @param daysAfterCreation Sets Number of days after which the users need to be deactivated after their creation
     */
    public void setNumberofDaysAfterUserCreation(long daysAfterCreation) {
        pluginSettings.put(UserManagementPluginCommonConstants.NUMBER_OF_DAYS_AFTER_USER_CREATION.getKey(), String.valueOf(daysAfterCreation));
    }
    
    
    /**
     * @return the Custom Scheduler timing in hour for scheduler task
     */
    public long getCustomSchedulerTimeHour() {
        // The default "01" decodes to 1. Values written by the setter carry no leading zero, for
        // example 13 is stored as "13" and reads back as 13. Nothing here checks that the hour
        // lies in 0 to 23.
        String Custom_scheduler_time_hour = StringUtils.defaultIfBlank((String) pluginSettings.get(UserManagementPluginCommonConstants.CUSTOM_SCHEDULER_TIME_HOUR.getKey()), "01");
        return NumberUtils.createInteger(Custom_scheduler_time_hour);
    }
    /**
     * @param Custom_scheduler_time_hour Sets the Custom Scheduler timing in hour for scheduler task
     */
    public void setCustomSchedulerTimeHour(Long Custom_scheduler_time_hour) {
        // The parameter is a boxed Long, so null is stored as the text "null". The getter cannot
        // parse that text and throws NumberFormatException on the next read.
        pluginSettings.put(UserManagementPluginCommonConstants.CUSTOM_SCHEDULER_TIME_HOUR.getKey(), String.valueOf(Custom_scheduler_time_hour));
        
        
    }
    
    /**
     * @return the Custom Scheduler timing in minute for scheduler task
     */
    public long getCustomSchedulerTimeMinute() {
        // Follows the same decoding as the hour: the default "01" gives 1, and no 0 to 59 range
        // check is made.
        String Custom_scheduler_time_minute = StringUtils.defaultIfBlank((String) pluginSettings.get(UserManagementPluginCommonConstants.CUSTOM_SCHEDULER_TIME_MINUTE.getKey()), "01");
        return NumberUtils.createInteger(Custom_scheduler_time_minute);
    }
    /**
     * @param Custom_scheduler_time_minute Sets the Custom Scheduler timing in minute for scheduler task
     */
    public void setCustomSchedulerTimeMinute(long Custom_scheduler_time_minute) {
        pluginSettings.put(UserManagementPluginCommonConstants.CUSTOM_SCHEDULER_TIME_MINUTE.getKey(), String.valueOf(Custom_scheduler_time_minute));
        
        
    }
    /**
     * @return Number of days of check user which logged in only once
     */
    public long getOnlyLoggedinOnceCheckDays() {
        // Shares the day default with the other thresholds but has its own key. Stored text that
        // is not a decimal number throws NumberFormatException.
        String days = StringUtils.defaultIfBlank((String) pluginSettings.get(UserManagementPluginCommonConstants.NUMBER_OF_DAYS_CHECK_FOR_ONLY_LOGGEDIN_ONCE.getKey()), UserManagementPluginCommonConstants.DEAFULT_NUMBER_OF_DAYS);
        return NumberUtils.createInteger(days);
    }
    /**
     * @param days Sets Number of days of check user which logged in only once
     */
    public void setOnlyLoggedinOnceCheckDays(long days) {
        pluginSettings.put(UserManagementPluginCommonConstants.NUMBER_OF_DAYS_CHECK_FOR_ONLY_LOGGEDIN_ONCE.getKey(), String.valueOf(days));
    }

    public Integer getExportUsersFlagEvalLicense() {
        // Unlike the day counts, this returns an Integer and defaults to 3 when unset. A null
        // Integer passed to the setter is stored as "null", and this read then throws
        // NumberFormatException.
        String exportUsersFlagEvalLicense = StringUtils.defaultIfBlank((String) pluginSettings.get(UserManagementPluginCommonConstants.EXPORT_USERS_FLAG_EVAL_LICENSE.getKey()), "3");
        return NumberUtils.createInteger(exportUsersFlagEvalLicense);
    }
    
    public void setExportUsersFlagEvalLicense(Integer exportUsersFlagEvalLicense) {
        pluginSettings.put(UserManagementPluginCommonConstants.EXPORT_USERS_FLAG_EVAL_LICENSE.getKey(), String.valueOf(exportUsersFlagEvalLicense));
    }


    /**
     * @return Number of days each after which scheduler should run
     */
    public long getScheduler_days() {
        // With nothing saved this yields 1.
        String Scheduler_days = StringUtils.defaultIfBlank((String) pluginSettings.get(UserManagementPluginCommonConstants.SCHEDULER_DAYS.getKey()), "1");
        return NumberUtils.createInteger(Scheduler_days);
    }

    /**
     * @param scheduler_days Sets Number of days each after which scheduler should run
     */
    public void setScheduler_days(long scheduler_days) {
        // The value is stored as given, so zero or a negative count is not rejected here.
        pluginSettings.put(UserManagementPluginCommonConstants.SCHEDULER_DAYS.getKey(), String.valueOf(scheduler_days));
    }

    /**
     * @return previous scheduler run date
     *
     */
    public Date getPrevSchedulerDate() throws ParseException {
        Date prevDate = null;
        String date = (String) pluginSettings.get(UserManagementPluginCommonConstants.PREVIOUS_SCHEDULER_DATE.getKey());
        if (date != null) {
            // The stored text must follow "dd-MM-yyyy HH:mm:ss", because setPrevSchedulerDate
            // stores whatever string it receives. Parsing uses the default time zone, and a
            // mismatch raises ParseException to the caller. A fresh formatter per call keeps the
            // non-thread-safe SimpleDateFormat out of shared state.
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            prevDate = formatter.parse(date);
        } else {
            // When no previous run was recorded, the current moment is returned in its place.
            prevDate = new Date();
        }
        return prevDate;
    }

    /**
     * @return next scheduler run date
     */
    public Date getNextSchedulerDate() throws ParseException {
        Date nextDate = null;
        String date = (String) pluginSettings.get(UserManagementPluginCommonConstants.NEXT_SCHEDULER_DATE.getKey());
        if (date != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            // Same pattern and failure rules as the previous-run date. When unset, the next run
            // reads as the current moment.
            nextDate = formatter.parse(date);
        } else {
            nextDate = new Date();
        }
        return nextDate;
    }

    /**
     * @param date sets previous scheduler run date
     */
    public void setPrevSchedulerDate(String date) {
        // The string is stored verbatim. It must match "dd-MM-yyyy HH:mm:ss" or
        // getPrevSchedulerDate will throw ParseException.
        pluginSettings.put(UserManagementPluginCommonConstants.PREVIOUS_SCHEDULER_DATE.getKey(), date);
    }

    /**
     * @param date sets next scheduler run date
     */
    public void setNextSchedulerDate(String date) {
        // The string is stored verbatim. It must match the pattern getNextSchedulerDate parses,
        // "dd-MM-yyyy HH:mm:ss".
        pluginSettings.put(UserManagementPluginCommonConstants.NEXT_SCHEDULER_DATE.getKey(), date);
    }


    /**
     * @return Selected Action for managing user's group membership
     */
    public String getUserManagementSelectedAction() {
        String groupManagementSelectedAction = StringUtils.defaultIfBlank((String) pluginSettings.get(UserManagementPluginCommonConstants.GROUP_MANAGEMENT_SELECTION.getKey()),
                "groupCreationAction");
        // replaceAll takes a regex of a single space, so only plain spaces are removed and tabs
        // stay. For example, "group Creation Action" becomes "groupCreationAction".
        groupManagementSelectedAction = groupManagementSelectedAction.replaceAll(" ", "");
        return groupManagementSelectedAction;
    }

    /**
     * @param groupManagementSelectedAction Sets Selected Action for managing user's group membership
     */
    public void setUserManagementSelectedAction(String groupManagementSelectedAction) {
        // Spaces are stripped before the blank check, so "   " becomes "" and is then stored as
        // "groupCreationAction". The argument must be non-null, because replaceAll on null throws
        // NullPointerException before the default applies.
        groupManagementSelectedAction = groupManagementSelectedAction.replaceAll(" ", "");
        pluginSettings.put(UserManagementPluginCommonConstants.GROUP_MANAGEMENT_SELECTION.getKey(),
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(groupManagementSelectedAction, "groupCreationAction")));
    }

    /**
     * @return Selected Action Creating groups
     */
    public String getCreationSelection() {
        // Returns "manuallyAdding" when nothing, or only whitespace, is stored.
        return StringUtils.defaultIfBlank((String) pluginSettings.get(UserManagementPluginCommonConstants.GROUP_CREATION_SELECTION.getKey()), "manuallyAdding");
    }

    /**
     * @param groupCreation Sets Selected Action for creating groups
     */
    public void setCreationSelection(String groupCreation) {
        // Blank input stores "manuallyAdding". Other input is trimmed at both ends, but unlike the
        // action setter its inner spaces are kept.
        pluginSettings.put(UserManagementPluginCommonConstants.GROUP_CREATION_SELECTION.getKey(),
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(groupCreation, "manuallyAdding")));
    }



    /**
     * @return Groups to be created if Creation Selection is Manually selected
     */


    public String getGroupsToCreate() {
        // Returns the raw stored text unchanged, or "" when unset or blank.
        return StringUtils.defaultIfBlank((String) pluginSettings.get(UserManagementPluginCommonConstants.MANUALLY_GROUP_CREATION.getKey()), "");
    }

    public void setGroupsToCreate(String groupToCreate) {
        // Null or blank input becomes "". Any other text is trimmed of leading and trailing
        // whitespace.
        pluginSettings.put(UserManagementPluginCommonConstants.MANUALLY_GROUP_CREATION.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(groupToCreate, "")));
    }
    /**
     * @return whether user needs to be re-activated
     */
    public Boolean getReActivateUser() {
        // A missing or blank value means FALSE. Otherwise BooleanUtils.toBoolean accepts "true",
        // "on" or "yes" in any case, and other text such as "false" gives false.
        String reActivateUser = (String) pluginSettings.get(UserManagementPluginCommonConstants.AUTO_REACTIVATE_USER.getKey());
        if (StringUtils.isBlank(reActivateUser)) {
            return Boolean.FALSE;
        }
        return BooleanUtils.toBoolean(reActivateUser);
    }

    public void setReActivateUser(Boolean reActivateUser) {
        // BooleanUtils.toString maps null to "false" as well, so this key only ever holds "true"
        // or "false" when written here.
        pluginSettings.put(UserManagementPluginCommonConstants.AUTO_REACTIVATE_USER.getKey(), BooleanUtils.toString(reActivateUser, "true", "false", "false"));
    }



    /**
     * @return Add Groups Flag Set
     */
    public Boolean getAddGroupsToInactive() {
        // Uses the same flag rules as getReActivateUser: a missing or blank value means false.
        String addGroupsToInactive = (String) pluginSettings.get(UserManagementPluginCommonConstants.ADD_GROUP_TO_INACTIVE_USER.getKey());
        if (StringUtils.isBlank(addGroupsToInactive)) {
            return Boolean.FALSE;
        }
        return BooleanUtils.toBoolean(addGroupsToInactive);
    }

    public void setAddGroupsToInactive(Boolean addGroupsToInactive) {
        // A null argument is written as "false".
        pluginSettings.put(UserManagementPluginCommonConstants.ADD_GROUP_TO_INACTIVE_USER.getKey(), BooleanUtils.toString(addGroupsToInactive, "true", "false", "false"));
    }

    public void setAddGroups (ArrayList<String> addGroupsList) {
        // Stores the list object itself rather than a string. getAddGroups hands it back typed as
        // Object.
        pluginSettings.put(UserManagementPluginCommonConstants.ADD_GROUP_LIST.getKey(), addGroupsList);

    }

    public Object getAddGroups () {
        // Returns null when no list was ever saved. Callers must cast the result and check it for
        // null.
        return pluginSettings.get(UserManagementPluginCommonConstants.ADD_GROUP_LIST.getKey());

    }

    public void setAddGroupsToActiveUsers(Boolean addGroupsToActive) {
        // A null argument is stored as "false", matching how getAddGroupsToActiveUsers treats a
        // missing key.
        pluginSettings.put(UserManagementPluginCommonConstants.ADD_GROUPS_TO_ACTIVE_USER.getKey(), BooleanUtils.toString(addGroupsToActive, "true", "false", "false"));
     

    }

    /**
     * @return Add Groups to Active Users Flag Set
     */
    public Boolean getAddGroupsToActiveUsers() {
        // A missing or blank value means FALSE. Otherwise BooleanUtils.toBoolean decides the
        // result.
        String addGroupsToActive = (String) pluginSettings.get(UserManagementPluginCommonConstants.ADD_GROUPS_TO_ACTIVE_USER.getKey());
        if (StringUtils.isBlank(addGroupsToActive)) {
            return Boolean.FALSE;
        }
        return BooleanUtils.toBoolean(addGroupsToActive);
    }


    public void setGroupsAssignToActiveUser (ArrayList<String> groupsListAssignToActiveUser) {
        // Stored as a list, not as text. getGroupsAssignToActiveUser returns it as Object.
        pluginSettings.put(UserManagementPluginCommonConstants.GROUP_ASSIGN_TO_ACTIVE_USER.getKey(), groupsListAssignToActiveUser);

    }

    public Object getGroupsAssignToActiveUser () {
        // Returns null when never saved, and performs no Crowd fallback, unlike getExcludeGroups.
        return pluginSettings.get(UserManagementPluginCommonConstants.GROUP_ASSIGN_TO_ACTIVE_USER.getKey());

    }

    /**
     * @return Auto Deactivate users Flag Set
     */
    public Boolean getAutoDeActivateUsers() {
        // Defaults to FALSE when unset, so automatic deactivation stays off until it is saved as
        // true.
        String autodeactivatecheck = (String) pluginSettings.get(UserManagementPluginCommonConstants.AUTO_DEACTIVATE_USER.getKey());
        if (StringUtils.isBlank(autodeactivatecheck)) {
            return Boolean.FALSE;
        }
        return BooleanUtils.toBoolean(autodeactivatecheck);
    }
    
    /**
     * @return Auto Deleting users Flag Set
     */
    public Boolean getAutoDeleteUsers() {
        // Defaults to FALSE when unset, so automatic deletion stays off until it is saved as true.
        String autodeletecheck = (String) pluginSettings.get(UserManagementPluginCommonConstants.AUTO_DELETE_USER.getKey());
        if (StringUtils.isBlank(autodeletecheck)) {
            return Boolean.FALSE;
        }
        return BooleanUtils.toBoolean(autodeletecheck);
    }
    
    public void setAutoDeActivateUsers(Boolean autodeactivatecheck) {
        // A null argument is stored as "false".
        pluginSettings.put(UserManagementPluginCommonConstants.AUTO_DEACTIVATE_USER.getKey(), BooleanUtils.toString(autodeactivatecheck, "true", "false", "false"));
    }
    
    public void setAutoDeleteUsers(Boolean autodeletecheck) {
        // A null argument is stored as "false".
        pluginSettings.put(UserManagementPluginCommonConstants.AUTO_DELETE_USER.getKey(), BooleanUtils.toString(autodeletecheck, "true", "false", "false"));
    }

    /**
     * @return whether admin select to enable auto remove groups
     */
    public Boolean getEnableAutoRemoveFromGroup() {
        String enableAutoRemoveFromGroup = (String) pluginSettings.get(UserManagementPluginCommonConstants.ENABLE_AUTO_REMOVE_GROUP.getKey());
        // defaultIfBlank to "false" gives the same result as the explicit blank checks in the
        // other flag getters.
        return BooleanUtils.toBoolean(StringUtils.defaultIfBlank(enableAutoRemoveFromGroup, "false"));
    }

    public void setEnableAutoRemoveFromGroup(Boolean enableAutoRemoveFromGroup) {
        pluginSettings.put(UserManagementPluginCommonConstants.ENABLE_AUTO_REMOVE_GROUP.getKey(), BooleanUtils.toString(enableAutoRemoveFromGroup, "true", "false", "false"));
    }

    /**
     * @return username suffix, or empty if none is set
     */
    public String getUsernameSuffix() {
        String usernameSuffix = (String) pluginSettings.get(UserManagementPluginCommonConstants.USERNAME_SUFFIX.getKey());
        // Only null is replaced with "". A whitespace-only suffix is returned unchanged.
        return usernameSuffix == null ? "" : usernameSuffix;
    }

    public void setUsernameSuffix(String usernameSuffix) {
        // Null is stored as "", so the getter never returns null for a value written through here.
        pluginSettings.put(UserManagementPluginCommonConstants.USERNAME_SUFFIX.getKey(), usernameSuffix == null ? "" : usernameSuffix);
    }

    /**
     * @return previous scheduler flag, false if not set
     */
    public Boolean getPreviousSchedulerFlag() {
        // Defaults to FALSE when missing or blank, and otherwise uses BooleanUtils.toBoolean.
        String previousSchedulerFlag = (String) pluginSettings.get(UserManagementPluginCommonConstants.PREVIOUS_SCHEDULER_FLAG.getKey());

        if (StringUtils.isBlank(previousSchedulerFlag)) {
            return Boolean.FALSE;
        } else {
            return BooleanUtils.toBoolean(previousSchedulerFlag);
        }

    }

    public void setPreviousSchedulerFlag(Boolean previousSchedulerFlag) {
        // A null argument is written as "false".
        pluginSettings.put(UserManagementPluginCommonConstants.PREVIOUS_SCHEDULER_FLAG.getKey(), BooleanUtils.toString(previousSchedulerFlag, "true", "false", "false"));
    }

    public void setMailServer(String mailServer) {
        LOGGER.debug("value of mailServer in set function : " + mailServer);
        // The value is stored as given, with no default or trimming, so null or blank input passes
        // through.
        pluginSettings.put(UserManagementPluginCommonConstants.MAIL_SERVER.getKey(), mailServer);
    }

    public String getMailServer() {
        LOGGER.debug("Mail server in get function : " + pluginSettings.get(UserManagementPluginCommonConstants.MAIL_SERVER.getKey()));
        // Returns null when never set, because no default is applied. The key is read twice, once
        // for the debug line and once for the result.
        return (String) pluginSettings.get(UserManagementPluginCommonConstants.MAIL_SERVER.getKey());
    }

    public String getMailPeriod() {
        // Returns text rather than a number, with "1" as the default. The setter's String.valueOf
        // turns null into "null", which this getter returns unchanged because it is not blank.
        return StringUtils.defaultIfBlank((String) pluginSettings.get(UserManagementPluginCommonConstants.MAIL_PERIOD.getKey()), "1");
    }

    public void setMailPeriod(String numberOfDays) {
        pluginSettings.put(UserManagementPluginCommonConstants.MAIL_PERIOD.getKey(), String.valueOf(numberOfDays));
    }
    public Boolean getAutoDeactivateNeverLoggedInUser() {
        // A missing or blank value means FALSE. Otherwise BooleanUtils.toBoolean decides the
        // result.
        String neverloggedinusers = (String) pluginSettings.get(UserManagementPluginCommonConstants.AUTO_DEACTIVATE_NEVER_LOGGEDIN_USERS.getKey());
        if (StringUtils.isBlank(neverloggedinusers)) {
            return Boolean.FALSE;
        }
        return BooleanUtils.toBoolean(neverloggedinusers);
    }
    public void setAutoDeactivateNeverLoggedInUser(Boolean neverloggedinusers) {
        pluginSettings.put(UserManagementPluginCommonConstants.AUTO_DEACTIVATE_NEVER_LOGGEDIN_USERS.getKey(), BooleanUtils.toString(neverloggedinusers, "true", "false", "false"));
    }

    public Boolean getSendMailToNeverLoggedInUsers() {
        // Uses the same flag rules: a missing or blank value gives FALSE.
        String SendMailToNeverLoggedInUsers = (String) pluginSettings.get(UserManagementPluginCommonConstants.SEND_MAIL_TO_NEVER_LOGGED_IN_USERS.getKey());
        if (StringUtils.isBlank(SendMailToNeverLoggedInUsers)) {
            return Boolean.FALSE;
        }
        return BooleanUtils.toBoolean(SendMailToNeverLoggedInUsers);
    }

    public void setSendMailToNeverLoggedInUsers(Boolean sendMailToNeverLoggedInUsers) {
        pluginSettings.put(UserManagementPluginCommonConstants.SEND_MAIL_TO_NEVER_LOGGED_IN_USERS.getKey(), BooleanUtils.toString(sendMailToNeverLoggedInUsers, "true", "false", "false"));
    }
    public String getMailServerForNeverLoggedIn() {
        // Returns null when never set, because no default is applied.
        return (String) pluginSettings.get(UserManagementPluginCommonConstants.MAIL_SERVER_FOR_NEVER_LOGGED_IN.getKey());
    }

    public void setMailServerForNeverLoggedIn(String mailServerForNeverLoggedIn) {
        pluginSettings.put(UserManagementPluginCommonConstants.MAIL_SERVER_FOR_NEVER_LOGGED_IN.getKey(), mailServerForNeverLoggedIn);
    }
    public String getMailPeriodForNeverLoggedInUsers() {
        // Returned as text with "1" as the default. A stored "null" from a null setter argument
        // comes back unchanged.
        return StringUtils.defaultIfBlank((String) pluginSettings.get(UserManagementPluginCommonConstants.MAIL_PERIOD_FOR_NEVER_LOGGED_IN_USERS.getKey()), "1");
    }

    public void setMailPeriodForNeverLoggedInUsers(String mailPeriodForNeverLoggedInUsers) {
        pluginSettings.put(UserManagementPluginCommonConstants.MAIL_PERIOD_FOR_NEVER_LOGGED_IN_USERS.getKey(), String.valueOf(mailPeriodForNeverLoggedInUsers));
    }
    public String getMailSubForNeverLoggedInUsers() {
        String mailSubForNeverLoggedInUsers = (String) pluginSettings.get(UserManagementPluginCommonConstants.MAIL_SUB_FOR_NEVER_LOGGED_IN_USERS.getKey());
        // Only null or "" switches to "Deactivating User". A whitespace-only subject is kept,
        // because the check is isEmpty, not isBlank.
        return mailSubForNeverLoggedInUsers != null && !mailSubForNeverLoggedInUsers.isEmpty() ? mailSubForNeverLoggedInUsers : "Deactivating User";
    }

    public void setMailSubForNeverLoggedInUsers(String mailSubForNeverLoggedInUsers) {
        // The setter writes the same default in place of null or "", so reading back never yields
        // an empty subject.
        pluginSettings.put(UserManagementPluginCommonConstants.MAIL_SUB_FOR_NEVER_LOGGED_IN_USERS.getKey(), (mailSubForNeverLoggedInUsers != null && !mailSubForNeverLoggedInUsers.isEmpty()) ? mailSubForNeverLoggedInUsers : "Deactivating User");
    }

    public String getMailTextForNeverLoggedInUsers() {
        String mailTextForNeverLoggedInUsers = (String) pluginSettings.get(UserManagementPluginCommonConstants.MAIL_TEXT_FOR_NEVER_LOGGED_IN_USERS.getKey());
        // The default body contains the tokens $$username$$ and $$days$$. They are returned
        // verbatim, because this class performs no substitution.
        return mailTextForNeverLoggedInUsers != null && !mailTextForNeverLoggedInUsers.isEmpty() ? mailTextForNeverLoggedInUsers : "Hello $$username$$,\n\nWe would like to inform you that your account is scheduled for deactivation due to inactivity in the last $$days$$ days. If you have any questions or require further information, please don't hesitate to contact your Administrator.\n\nThank you.";
    }

    public void setMailTextForNeverLoggedInUsers(String mailTextForNeverLoggedInUsers) {
        // Empty or null input persists the full default text rather than an empty body, matching
        // the getter's fallback.
        pluginSettings.put(UserManagementPluginCommonConstants.MAIL_TEXT_FOR_NEVER_LOGGED_IN_USERS.getKey(), (mailTextForNeverLoggedInUsers == null || mailTextForNeverLoggedInUsers.isEmpty()) ? "Hello $$username$$,\n\nWe would like to inform you that your account is scheduled for deactivation due to inactivity in the last $$days$$ days. If you have any questions or require further information, please don't hesitate to contact your Administrator.\n\nThank you." : mailTextForNeverLoggedInUsers);
    }

    public Boolean getOnlyLoggedinOnce() {
        // A missing or blank value means FALSE. Otherwise BooleanUtils.toBoolean decides the
        // result.
        String onlyLoggedinOnce = (String) pluginSettings.get(UserManagementPluginCommonConstants.ONLY_LOGGEDIN_ONCE.getKey());
        if (StringUtils.isBlank(onlyLoggedinOnce)) {
            return Boolean.FALSE;
        }
        return BooleanUtils.toBoolean(onlyLoggedinOnce);
    }
    
    /**
     * Blank input, including null, is returned unchanged. Otherwise Jsoup keeps only the visible
     * text, decodes entities and normalises whitespace: "<b>Hi</b>  &amp; bye" becomes "Hi & bye".
     */
    public static String sanitizeText(String text) {
        if (StringUtils.isBlank(text))  {
            return text;
        }
        text = Jsoup.parse(text).text();
        return text;
    }

    public void setOnlyLoggedinOnce(Boolean onlyLoggedinOnce) {
        // A null argument is stored as "false".
        pluginSettings.put(UserManagementPluginCommonConstants.ONLY_LOGGEDIN_ONCE.getKey(), BooleanUtils.toString(onlyLoggedinOnce, "true", "false", "false"));
    }


    public PluginSettings getPluginSettings() {
        // Exposes the live store. Writes made through it skip the defaults and normalisation these
        // accessors apply.
        return pluginSettings;
    }

    public void setPluginSettings(PluginSettings pluginSettings) {
        // Replaces the store used by every later call. pluginSettingsFactory is left as it was.
        this.pluginSettings = pluginSettings;
    }

    public PluginSettingsFactory getPluginSettingsFactory() {
        // Returns the factory passed to the constructor or to setPluginSettingsFactory.
        return pluginSettingsFactory;
    }

    /**
     * @param groups comma-separated group names
     * @return Groups String split and returned as ArrayList
     */
    public ArrayList<String> convertSelect2StringToList(String groups) {
        // A new list is built on every call, so callers may modify it freely.
        ArrayList<String> groupsList = new ArrayList<String>();
        if (StringUtils.isBlank(groups)) {
            return groupsList;
        }
        // StringUtils.split treats a run of commas as one separator and drops empty tokens, but it
        // does not trim. For example, "a,,b, c" gives ["a", "b", " c"].
        Collections.addAll(groupsList, StringUtils.split(groups, ","));
        // Removes any null or "" entries from the list.
        groupsList.removeAll(Arrays.asList(null, ""));
        return groupsList;

    }

    public void setPluginSettingsFactory(PluginSettingsFactory pluginSettingsFactory) {
        // Only the field changes. pluginSettings keeps pointing at the store created from the
        // earlier factory.
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    public Integer getAutoDeleteLogsAfterDays() {
        String autoDeleteLogsAfterDays = (String) pluginSettings.get(UserManagementPluginCommonConstants.AUTO_DELETE_AUDIT_LOGS_AFTER_DAYS.getKey());
        // isDigits accepts only non-empty strings of the characters 0 to 9. Null, blank, "-5",
        // "7d" and the text "null" written for a null setter argument all fall back to
        // AUTO_CLEAR_LOG_TIME. A digit string beyond int range still throws NumberFormatException
        // in createInteger.
        if (NumberUtils.isDigits(autoDeleteLogsAfterDays)) {
            return NumberUtils.createInteger(autoDeleteLogsAfterDays);
        }
        return UserManagementPluginCommonConstants.AUTO_CLEAR_LOG_TIME;
    }

    public void setEnableDebugLogs(Boolean enableDebugLogs) {
        // A null argument is stored as "false".
        pluginSettings.put(UserManagementPluginCommonConstants.IS_DEBUGLOGS_ENABLED.getKey(), BooleanUtils.toString(enableDebugLogs, "true", "false", "false"));
    }
    /**
     * @return whether debug logs are enabled
     */
    public Boolean getEnableDebugLogs() {
        // BooleanUtils.toBoolean(String) gives false for null or unrecognised text, so debug
        // logging reads as off until "true" (or "on" or "yes") is saved.
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get(UserManagementPluginCommonConstants.IS_DEBUGLOGS_ENABLED.getKey())), false);
        }

    public void setAutoDeleteLogsAfterDays(Integer autoDeleteLogsAfterDays) {
        // A null argument is stored as "null", which getAutoDeleteLogsAfterDays rejects through
        // isDigits, returning the default.
        pluginSettings.put(UserManagementPluginCommonConstants.AUTO_DELETE_AUDIT_LOGS_AFTER_DAYS.getKey(), String.valueOf(autoDeleteLogsAfterDays));
    }
    /**
     * @return whether admin select to sort by last login time
     */
    public Boolean getSortByLastLogin() {
        LOGGER.debug("inside getSortBYLAst login");
        // Unset or unrecognised text reads as false, following the same toBoolean rules as
        // getEnableDebugLogs.
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get(UserManagementPluginCommonConstants.SORT_BY_LAST_LOGIN_TIME.getKey())), false);
    }

    public String getStartDateLastLoginTime() {
        // The default is the Unix epoch's start date in yyyy-MM-dd form, so unset means no lower
        // bound in practice.
        return StringUtils.defaultIfBlank((String) pluginSettings.get(UserManagementPluginCommonConstants.START_DATE_LASTLOGINTIME.getKey()), "1970-01-01");
    }

    public void setStartDateLastLoginTime(String startDatelastLoginTime) {
        // Blank input stores that epoch default. Other input is trimmed and stored without
        // checking its format.
        pluginSettings.put(UserManagementPluginCommonConstants.START_DATE_LASTLOGINTIME.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(startDatelastLoginTime, "1970-01-01")));
    }
    
    public String getEndDateLastLoginTime() {
    	Calendar cal = Calendar.getInstance();
        // The current time is formatted as "yyyy-MM-dd HH:mm" in the default time zone, and only
        // the part before the space is kept. The result is today's date in yyyy-MM-dd form.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm"); 
		String currentDateTime = dateFormat.format(new java.util.Date(cal.getTimeInMillis()));
		String[] dateAndTime = currentDateTime.split(" ");
		String currentDate = dateAndTime[0];
        // The today-based default is computed on every call and is never stored, so it moves with
        // the clock until a value is saved.
        return StringUtils.defaultIfBlank((String) pluginSettings.get(UserManagementPluginCommonConstants.END_DATE_LASTLOGINTIME.getKey()), currentDate);
    }

    public void setEndDateLastLoginTime(String endDateLastLoginTime) {
    	Calendar cal = Calendar.getInstance();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm"); 
		String currentDateTime = dateFormat.format(new java.util.Date(cal.getTimeInMillis()));
		String[] dateAndTime = currentDateTime.split(" ");
		String currentDate = dateAndTime[0];
        // Blank input stores the date of the save itself, so the end date then stays fixed instead
        // of following later days.
        pluginSettings.put(UserManagementPluginCommonConstants.END_DATE_LASTLOGINTIME.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(endDateLastLoginTime, currentDate)));
    }

    public void setSortByLastLogin(Boolean sortByLastLogin) {
        // String.valueOf turns null into "null", which getSortByLastLogin reads as false.
        pluginSettings.put(UserManagementPluginCommonConstants.SORT_BY_LAST_LOGIN_TIME.getKey(), String.valueOf(sortByLastLogin));
    }
    /**
     * @return whether admin select to delete Audit Logs
     */
    public Boolean getAutoDeleteAuditLogs() {
        // Unlike the other flags, a missing or blank key means true, so audit log deletion is on
        // by default.
        String autoDeleteAuditLogs = StringUtils.defaultIfBlank((String) pluginSettings.get(UserManagementPluginCommonConstants.AUTO_DELETE_AUDIT_LOGS.getKey()), "true");
        return BooleanUtils.toBoolean(autoDeleteAuditLogs);
    }

    public void setAutoDeleteAuditLogs(Boolean autoDeleteAuditLogs) {
        pluginSettings.put(UserManagementPluginCommonConstants.AUTO_DELETE_AUDIT_LOGS.getKey(), BooleanUtils.toString(autoDeleteAuditLogs, "true", "false", "false"));
    }
    public Boolean getEnableExcludeGroups() {
        // Unset means false, so exclusion groups are off until enabled.
        String enableExcludeGroups = StringUtils.defaultIfBlank((String) pluginSettings.get(UserManagementPluginCommonConstants.ENABLE_EXCLUDE_GROUPS.getKey()), "false");
        return BooleanUtils.toBoolean(enableExcludeGroups);
    }

    public void setEnableExcludeGroups(Boolean enableExcludeGroups) {
        // A null argument is stored as "false".
        pluginSettings.put(UserManagementPluginCommonConstants.ENABLE_EXCLUDE_GROUPS.getKey(), BooleanUtils.toString(enableExcludeGroups, "true", "false", "false"));
    }

    public Boolean getMailNotification() {
        // Unset means false, so mail notification is off by default.
        String mailNotificationCheck = StringUtils.defaultIfBlank((String) pluginSettings.get(UserManagementPluginCommonConstants.MAIL_NOTIFICATIoN_CHECK.getKey()), "false");
        return BooleanUtils.toBoolean(mailNotificationCheck);
    }

    public void setMailNotification(Boolean mailNotificationCheck) {
        // A null argument is stored as "false".
        pluginSettings.put(UserManagementPluginCommonConstants.MAIL_NOTIFICATIoN_CHECK.getKey(), BooleanUtils.toString(mailNotificationCheck, "true", "false", "false"));
    }

    public String getMailText() {
        String mailText = (String) pluginSettings.get(UserManagementPluginCommonConstants.MAIL_TEXT.getKey());
        // Only null or "" switch to the default body. It carries the $$username$$,
        // $$last_login_date$$ and $$days$$ tokens verbatim.
        return mailText != null && !mailText.isEmpty() ? mailText : "Hello $$username$$,\n\nWe noticed that you logged in on $$last_login_date$$, and wanted to inform you that your account is set to be deactivated due to In-Active since $$days$$ days. \n\nIf you have any questions or require further information, please don't hesitate to contact your Administrator.\n\nThank you.";
        
    }

    public void setMailText(String mailtext) {
        // Empty or null input persists the default body, so a saved empty text never reaches
        // getMailText.
        pluginSettings.put(UserManagementPluginCommonConstants.MAIL_TEXT.getKey(), (mailtext == null || mailtext.isEmpty()) ? "Hello $$username$$,\n\nWe noticed that you logged in on $$last_login_date$$, and wanted to inform you that your account is set to be deactivated due to In-Active since $$days$$ days. \n\nIf you have any questions or require further information, please don't hesitate to contact your Administrator.\n\nThank you." : mailtext);
    }

    public String getSubText() {
        String subText = (String) pluginSettings.get(UserManagementPluginCommonConstants.MAIL_SUBJECT_TEXT.getKey());
        // Only null or "" give "Deactivating User". Whitespace-only text is kept.
        return subText != null && !subText.isEmpty() ? subText : "Deactivating User";

    }

    public void setSubText(String subText) {
        // Null or "" is stored as "Deactivating User", matching the getter's fallback.
        pluginSettings.put(UserManagementPluginCommonConstants.MAIL_SUBJECT_TEXT.getKey(), (subText != null && !subText.isEmpty()) ? subText : "Deactivating User");
        
    }

    /**
     * gets exclusion groups list
     *
     * @return Groups list for which user should not be deleted
     */
    public Object getExcludeGroups() {
        // Only a missing key triggers the fallback, so a stored empty list is returned as is. The
        // fallback comes from a Crowd search on each call and is not saved.
        if (pluginSettings.get(UserManagementPluginCommonConstants.EXCLUDE_GROUPS.getKey()) == null) {
            return getDefaultGroupsForInitialConfiguration();
        }
        return pluginSettings.get(UserManagementPluginCommonConstants.EXCLUDE_GROUPS.getKey());
    }

    /**
     * sets exclusion groups list
     */
    public void setExcludeGroups(ArrayList<String> excludeGroups) {
        // Stores the list object. A later getExcludeGroups returns it instead of the Crowd-derived
        // default.
        pluginSettings.put(UserManagementPluginCommonConstants.EXCLUDE_GROUPS.getKey(), excludeGroups);
    }


    /**
     * gets autoremove group list
     *
     * @return the list of groups from which users are to be removed
     */
    public Object getAutoRemoveGroups() {
        // Returns null when never saved, with no fallback.
        return pluginSettings.get(UserManagementPluginCommonConstants.AUTO_REMOVE_GROUPS.getKey());
    }

    /**
     * @param autoRemoveGroupsList sets the autoremove group
     */
    public void setAutoRemoveGroups(ArrayList<String> autoRemoveGroupsList) {
        // Stores the list object itself, which getAutoRemoveGroups returns as Object.
        pluginSettings.put(UserManagementPluginCommonConstants.AUTO_REMOVE_GROUPS.getKey(), autoRemoveGroupsList);
    }

    /**
     * gets group list to be deleted
     *
     * @return the list of groups to which users are to be deleted
     */
    public Object getGroupsToDelete() {
        // Follows the same rule as getExcludeGroups: only a missing key falls back to the first
        // group from Crowd, recomputed on every call.
        if (pluginSettings.get(UserManagementPluginCommonConstants.GROUPS_TO_DELETE.getKey()) == null) {
            return getDefaultGroupsForInitialConfiguration();
        }
        return pluginSettings.get(UserManagementPluginCommonConstants.GROUPS_TO_DELETE.getKey());
    }

    /**
     * sets group list to be deleted
     */
    public void setGroupsToDelete(ArrayList<String> groupsToDelete) {
        // Stores the list object. Any non-null value, even an empty list, turns off the Crowd
        // fallback in getGroupsToDelete.
        pluginSettings.put(UserManagementPluginCommonConstants.GROUPS_TO_DELETE.getKey(), groupsToDelete);
    }

    /**
     * gets saved audit logs
     *
     * @return the list of logs
     */
    public List<String> getAuditLogs() {
        // The unchecked cast assumes the key holds a list of strings, as setAuditLogs writes. When
        // unset, a fresh empty list is returned that is not stored, so changes to it persist only
        // through setAuditLogs.
        if (pluginSettings.get(UserManagementPluginCommonConstants.AUDIT_LOGS.getKey()) != null)
            return (List<String>) pluginSettings.get(UserManagementPluginCommonConstants.AUDIT_LOGS.getKey());
        else
            return new ArrayList<String>();
    }

    /**
     * saves audit logs
     */
    public void setAuditLogs(List<String> auditLogList) {
        // Replaces the whole stored list with the given one, rather than appending to it.
        pluginSettings.put(UserManagementPluginCommonConstants.AUDIT_LOGS.getKey(), auditLogList);
    }

    public List<String> getDefaultGroupsForInitialConfiguration() {
        List<String> groupList = new ArrayList<String>();
        // Queries every group the CrowdService can see, with no result limit, because
        // EntityQuery.ALL_RESULTS is used.
        EntityQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group()).returningAtMost(EntityQuery.ALL_RESULTS);
        LOGGER.debug("Query for Group : " + query);
        Iterable<Group> groupsFromSystem = crowdService.search(query);

        // Collects distinct group names in the order the search returns them.
        for (Group group : groupsFromSystem) {
            if (!groupList.contains(group.getName()))
                groupList.add(group.getName());
        }
        List<String> excludeGroup = new ArrayList<String>();
        // Only the first name in search order is kept. For example, groups x, y and z give [x],
        // and a system with no groups gives an empty list.
        if (groupList.size() > 0) {
            excludeGroup.add(groupList.get(0));
        }
        LOGGER.debug("Exclude Group::" + excludeGroup);
        return excludeGroup;
    }

    public List<String> getLogsToDisplay(List<String> auditLogsList, String username, String ip, String action, String status, String period) throws ParseException {
        List<String> filteredAuditLogsList = new ArrayList<>();
        List<CommonAuditLogDetails> listOfAuditLogsObjects = new ArrayList<>();
        // Reverses the caller's list in place, so the caller sees the new order afterwards. A
        // second call on the same list flips it back.
        Collections.reverse(auditLogsList);
        LOGGER.debug("auditlog size :" + auditLogsList.size());
        Gson gson = new Gson();
        // Decodes each JSON entry into a CommonAuditLogDetails. Index i in both lists refers to
        // the same entry, which lets the filter loop return the raw string for a matching object.
        // Malformed JSON makes Gson throw.
        for (int counter = 0; counter < auditLogsList.size(); counter++) {
            CommonAuditLogDetails backToObject = gson.fromJson(auditLogsList.get(counter), CommonAuditLogDetails.class);
            listOfAuditLogsObjects.add(backToObject);
        }
        Calendar calendar = Calendar.getInstance();
        // Read once, so every entry is compared against the same current moment.
        long timeMilliSecs = calendar.getTimeInMillis();
        for (int counter = 0; counter < listOfAuditLogsObjects.size(); counter++) {
            // The username filter matches a case-insensitive substring, so "adm" matches "Admin".
            // The IP filter needs an exact match. Action and status must match exactly unless the
            // "All Actions" or "All Status" sentinel is passed. A blank username or IP turns that
            // filter off.
            if ((StringUtils.isBlank(username) || StringUtils.containsIgnoreCase(listOfAuditLogsObjects.get(counter).getUsername(), username)) &&
                    ((StringUtils.isBlank(ip) || StringUtils.equals(listOfAuditLogsObjects.get(counter).getIpAddress(), ip))) &&
                    (StringUtils.equals("All Actions", action) || StringUtils.equals(listOfAuditLogsObjects.get(counter).getAction(), action)) &&
                    (StringUtils.equals("All Status", status) || StringUtils.equals(listOfAuditLogsObjects.get(counter).getStatus(), status))) {
                // "All Days" skips the date check entirely.
                if (StringUtils.equals("All Days", period)) {
                    filteredAuditLogsList.add(auditLogsList.get(counter));
                } else {
                    // keep only entries logged within the last 'period' days
                    long intervalSelected = NumberUtils.createInteger(String.valueOf(period));
                    // With period "7", the cutoff is the current time minus 7 ×
                    // ONE_DAY_TIME_IN_MILLISECOND. A non-numeric period throws
                    // NumberFormatException on the first entry that passes the other filters.
                    long intervalSelectedInMilliSecs = (intervalSelected * UserManagementPluginCommonConstants.ONE_DAY_TIME_IN_MILLISECOND);
                    long timeInPast = timeMilliSecs - intervalSelectedInMilliSecs;
                    Date dateBeforeInterval = new Date(timeInPast);
                    // Entry timestamps are parsed with "dd MMM yyyy HH:mm:ss z" in the default
                    // locale, so month names must match that locale. A ParseException aborts the
                    // whole call.
                    Date StringToDateForDatabaseEntry = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z").parse(listOfAuditLogsObjects.get(counter).getDateAndTime());
                    int isEntryAfterInterval = StringToDateForDatabaseEntry.compareTo(dateBeforeInterval);
                    // compareTo returning zero or more keeps entries logged exactly at the cutoff
                    // as well as later ones.
                    if (isEntryAfterInterval >= 0) {
                        filteredAuditLogsList.add(auditLogsList.get(counter));
                    }
                }
            }
        }
        LOGGER.debug("filterauditlog size :" + filteredAuditLogsList.size());
        // Returns the matching raw JSON strings in reversed order, not the decoded objects.
        return filteredAuditLogsList;
    }

}
