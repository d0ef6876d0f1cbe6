/*
 * Keeps the plugin's configuration in one application-wide SAL PluginSettings store and exposes
 * each setting as a getter and setter pair over a key from UserManagementPluginCommonConstants.
 * Flags and numbers are written as text and parsed on each read, with a fixed fallback when the
 * key is unset or blank, while group and user lists are stored as List objects and handed back
 * mostly as raw Object for callers to cast. A few members do more than store values: a Crowd group
 * search supplies the default exclude and delete groups, getLogsToDisplay decodes and filters JSON
 * audit entries, and a group of license keys feeds isLicenseValid and the 403 answer of
 * checkLicenseValidation. Every member goes through the single pluginSettings object made in the
 * constructor, so replacing it with setPluginSettings redirects all later reads and writes.
 */
package com.lanvirio.usermanagement.confluence.common;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jakarta.servlet.http.HttpServletResponse;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jsoup.Jsoup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Spring scanner annotation makes the container build this class and inject the three
 * constructor arguments. Nothing is cached here: every getter goes back to the settings store on
 * each call, and defaults are computed again each time rather than saved.
 */
@ConfluenceComponent
public class UserManagementPluginSettings {

    /**
     * Static and not final, so one logger is shared by every instance. Every logging call in this
     * class is at debug level.
     */
    private static Logger LOGGER = LoggerFactory.getLogger(UserManagementPluginSettings.class);

    /**
     * Supplies the absolute base URL and the platform id that the default welcome-mail subject and
     * body insert. Lombok generates its getter and setter.
     */
    @Getter
    @Setter
    private ApplicationProperties applicationProperties;
    /**
     * Read only in the constructor to create the store. Swapping it later through
     * setPluginSettingsFactory does not rebuild pluginSettings.
     */
    private PluginSettingsFactory pluginSettingsFactory;

    /**
     * The one store behind every setting. Global settings apply to the whole application, not to
     * one space. Every value this class puts here is a String, a List of Strings, or null in
     * setTime.
     */
    private PluginSettings pluginSettings;

    /**
     * Read only by getDefaultGroupsForInitialConfiguration, which lists the groups Crowd knows.
     */
    @Getter
    @Setter
    private CrowdService crowdService;

    public UserManagementPluginSettings(PluginSettingsFactory pluginSettingsFactory, CrowdService crowdService, ApplicationProperties applicationProperties) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        // The store is created at once, so any getter works as soon as the object exists; there is
        // no separate init call to make first.
        pluginSettings = pluginSettingsFactory.createGlobalSettings();
        this.crowdService = crowdService;
        this.applicationProperties = applicationProperties;
    }

    /**
     * UrlMode.ABSOLUTE makes SAL return the full URL with scheme and host rather than a path
     * relative to the context.
     */
    public String getBaseURL() {
        String baseURL = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
        LOGGER.debug("Returning application's base URL : " + baseURL);
        return baseURL;
    }

    public long getNumberOfDays() {
        // A blank or missing value falls back to the shared default-days constant.
        // NumberUtils.createInteger parses the text, and the Integer widens to the long return.
        // Text that is not a number throws NumberFormatException rather than falling back.
        String numberOfDays = StringUtils.defaultIfBlank((String) this.pluginSettings.get(UserManagementPluginCommonConstants.NUMBER_OF_USER_INACTIVE_DAYS.getKey()), UserManagementPluginCommonConstants.DEAFULT_NUMBER_OF_DAYS);
        return NumberUtils.createInteger(numberOfDays);
    }

    public void setNumberOfDays(long numberOfDays) {
        // Written as decimal text, so 90 is stored as "90", the form the getter parses back.
        this.pluginSettings.put(UserManagementPluginCommonConstants.NUMBER_OF_USER_INACTIVE_DAYS.getKey(), String.valueOf(numberOfDays));
    }

    public long getNumberofDaysAfterUserCreation() {
        // Same read rule as getNumberOfDays, on its own key and with the same default constant.
        // getNumberOfDaysForNeverLoggedUsers returns this same value.
        String daysAfterCreation = StringUtils.defaultIfBlank((String) this.pluginSettings.get(UserManagementPluginCommonConstants.NUMBER_OF_DAYS_AFTER_USER_CREATION.getKey()), UserManagementPluginCommonConstants.DEAFULT_NUMBER_OF_DAYS);
        return NumberUtils.createInteger(daysAfterCreation);
    }

    public void setNumberofDaysAfterUserCreation(long daysAfterCreation) {
        this.pluginSettings.put(UserManagementPluginCommonConstants.NUMBER_OF_DAYS_AFTER_USER_CREATION.getKey(), String.valueOf(daysAfterCreation));
    }

    public long getCustomSchedulerTimeHour() {
        // Unset reads as "01", which createInteger turns into 1. The stored value is returned as
        // it is; this method applies no 0 to 23 range.
        String customSchedulerTimeHour = StringUtils.defaultIfBlank((String) this.pluginSettings.get(UserManagementPluginCommonConstants.CUSTOM_SCHEDULER_TIME_HOUR.getKey()), "01");
        return NumberUtils.createInteger(customSchedulerTimeHour);
    }

    public void setCustomSchedulerTimeHour(Long customSchedulerTimeHour) {
        this.pluginSettings.put(UserManagementPluginCommonConstants.CUSTOM_SCHEDULER_TIME_HOUR.getKey(), String.valueOf(customSchedulerTimeHour));
    }

    public long getCustomSchedulerTimeMinute() {
        // Same "01" fallback as the hour, read here as minute 1. No 0 to 59 range is applied.
        String customSchedulerTimeMinute = StringUtils.defaultIfBlank((String) this.pluginSettings.get(UserManagementPluginCommonConstants.CUSTOM_SCHEDULER_TIME_MINUTE.getKey()), "01");
        return NumberUtils.createInteger(customSchedulerTimeMinute);
    }

    public void setCustomSchedulerTimeMinute(long customSchedulerTimeMinute) {
        this.pluginSettings.put(UserManagementPluginCommonConstants.CUSTOM_SCHEDULER_TIME_MINUTE.getKey(), String.valueOf(customSchedulerTimeMinute));
    }

    public long getOnlyLoggedinOnceCheckDays() {
        // Same pattern as the other day counts, with the shared default constant when blank.
        String days = StringUtils.defaultIfBlank((String) this.pluginSettings.get(UserManagementPluginCommonConstants.NUMBER_OF_DAYS_CHECK_FOR_ONLY_LOGGEDIN_ONCE.getKey()), UserManagementPluginCommonConstants.DEAFULT_NUMBER_OF_DAYS);
        return NumberUtils.createInteger(days);
    }

    public void setOnlyLoggedinOnceCheckDays(long days) {
        this.pluginSettings.put(UserManagementPluginCommonConstants.NUMBER_OF_DAYS_CHECK_FOR_ONLY_LOGGEDIN_ONCE.getKey(), String.valueOf(days));
    }
//eval flag

    public java.lang.Integer getExportUsersFlagEvalLicense() {
        // Falls back to "3" when unset or blank. Unlike the day counts above, it returns Integer
        // rather than long.
        String exportUsersFlagEvalLicense = (String) StringUtils.defaultIfBlank((String) this.pluginSettings.get(UserManagementPluginCommonConstants.EXPORT_USERS_FLAG_EVAL_LICENSE.getKey()), "3");
        return NumberUtils.createInteger(exportUsersFlagEvalLicense);
    }

    public void setExportUsersFlagEvalLicense(Integer exportUsersFlagEvalLicense) {
        this.pluginSettings.put(UserManagementPluginCommonConstants.EXPORT_USERS_FLAG_EVAL_LICENSE.getKey(), String.valueOf(exportUsersFlagEvalLicense));
    }

    public long getScheduler_days() {
        // Falls back to "1" when unset or blank, and returns the parsed value as a long.
        String schedulerDays = StringUtils.defaultIfBlank((String) this.pluginSettings.get(UserManagementPluginCommonConstants.SCHEDULER_DAYS.getKey()), "1");
        return NumberUtils.createInteger(schedulerDays);
    }

    public void setScheduler_days(long scheduler_days) {
        this.pluginSettings.put(UserManagementPluginCommonConstants.SCHEDULER_DAYS.getKey(), String.valueOf(scheduler_days));
    }

    public Date getPrevSchedulerDate() throws ParseException {
        Date prevDate = null;
        // The stored text must follow dd-MM-yyyy HH:mm:ss, read in the JVM's default time zone;
        // text in any other form throws ParseException.
        String date = (String) this.pluginSettings.get(UserManagementPluginCommonConstants.PREVIOUS_SCHEDULER_DATE.getKey());

        if (date != null) {

            // A new formatter on each call, because a SimpleDateFormat instance keeps mutable
            // parse state and must not be shared between threads.
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            prevDate = formatter.parse(date);
        } else {
            // An unset key yields the current time, not null, so a caller cannot tell a missing
            // value from one written just now.
            prevDate = new Date();

        }

        return prevDate;
    }

    public Date getNextSchedulerDate() throws ParseException {
        Date nextDate = null;
        // Mirrors getPrevSchedulerDate on the next-run key: the same pattern, and the same
        // fallback to now when nothing is stored.
        String date = (String) this.pluginSettings.get(UserManagementPluginCommonConstants.NEXT_SCHEDULER_DATE.getKey());

        if (date != null) {

            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            nextDate = formatter.parse(date);
        } else {
            nextDate = new Date();

        }
        return nextDate;
    }

    public void setPrevSchedulerDate(String date) {
        // Stores the text unchecked. It must match the getter's dd-MM-yyyy HH:mm:ss pattern, or
        // the next getPrevSchedulerDate throws ParseException.
        this.pluginSettings.put(UserManagementPluginCommonConstants.PREVIOUS_SCHEDULER_DATE.getKey(), date);
    }

    public void setNextSchedulerDate(String date) {
        // Same rule as setPrevSchedulerDate: text in any other form makes getNextSchedulerDate
        // throw ParseException.
        this.pluginSettings.put(UserManagementPluginCommonConstants.NEXT_SCHEDULER_DATE.getKey(), date);
    }

    public String getUserManagementSelectedAction() {
        // Falls back to groupCreationAction when blank. This key is the group-management
        // selection, despite the user-management method name.
        String groupManagementSelectedAction = StringUtils.defaultIfBlank((String) this.pluginSettings.get(UserManagementPluginCommonConstants.GROUP_MANAGEMENT_SELECTION.getKey()), "groupCreationAction");
        // Removes every space, so a stored "group Creation Action" is returned as
        // "groupCreationAction".
        groupManagementSelectedAction = groupManagementSelectedAction.replaceAll(" ", "");
        return groupManagementSelectedAction;
    }

    public void setUserManagementSelectedAction(String groupManagementSelectedAction) {
        // Expects a non-null argument, because spaces are stripped before the blank fallback runs.
        // An all-space value becomes empty and is stored as groupCreationAction.
        groupManagementSelectedAction = groupManagementSelectedAction.replaceAll(" ", "");
        this.pluginSettings.put(UserManagementPluginCommonConstants.GROUP_MANAGEMENT_SELECTION.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(groupManagementSelectedAction, "groupCreationAction")));
    }

    public String getCreationSelection() {
        // Falls back to manuallyAdding. The setter trims what it writes, so values stored through
        // it carry no outer spaces.
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get(UserManagementPluginCommonConstants.GROUP_CREATION_SELECTION.getKey()), "manuallyAdding");
    }

    public void setCreationSelection(String groupCreation) {
        this.pluginSettings.put(UserManagementPluginCommonConstants.GROUP_CREATION_SELECTION.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(groupCreation, "manuallyAdding")));
    }

    public String getGroupsToCreate() {
        // Returned as a single string. Splitting it into group names is left to the caller.
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get(UserManagementPluginCommonConstants.MANUALLY_GROUP_CREATION.getKey()), "");
    }

    public void setGroupsToCreate(String groupToCreate) {
        this.pluginSettings.put(UserManagementPluginCommonConstants.MANUALLY_GROUP_CREATION.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(groupToCreate, "")));
    }

    public Boolean getReActivateUser() {
        String reActivateUser = (String) this.pluginSettings.get(UserManagementPluginCommonConstants.AUTO_REACTIVATE_USER.getKey());
        // Blank or missing reads as false. Otherwise commons-lang toBoolean decides: it accepts
        // true, yes, on, y and t in any case, and reads any other text as false.
        if (StringUtils.isBlank(reActivateUser)) {
            return Boolean.FALSE;
        }
        return BooleanUtils.toBoolean(reActivateUser);
    }

    public void setReActivateUser(Boolean reActivateUser) {
        // The three-argument toString maps true to "true" and both false and null to "false", so
        // this key only ever holds one of two texts. Every flag setter below that uses this form
        // follows the same rule.
        this.pluginSettings.put(UserManagementPluginCommonConstants.AUTO_REACTIVATE_USER.getKey(), BooleanUtils.toString(reActivateUser, "true", "false", "false"));
    }

    public Boolean getAddGroupsToInactive() {
        String addGroupsToInactive = (String) this.pluginSettings.get(UserManagementPluginCommonConstants.ADD_GROUP_TO_INACTIVE_USER.getKey());
        if (StringUtils.isBlank(addGroupsToInactive)) {
            return Boolean.FALSE;
        }
        return Boolean.valueOf(BooleanUtils.toBoolean(addGroupsToInactive));
    }

    public void setAddGroupsToInactive(Boolean addGroupsToInactive) {
        this.pluginSettings.put(UserManagementPluginCommonConstants.ADD_GROUP_TO_INACTIVE_USER.getKey(), BooleanUtils.toString(addGroupsToInactive, "true", "false", "false"));
    }

    public void setAddGroups(ArrayList<String> addGroupsList) {
        // Stores the list object itself, because SAL settings accept a List of Strings directly,
        // so nothing is joined into text. getAddGroups returns it as Object for the caller to
        // cast.
        this.pluginSettings.put(UserManagementPluginCommonConstants.ADD_GROUP_LIST.getKey(), addGroupsList);
    }

    public Object getAddGroups() {
        // Null when never set. No empty-list fallback is applied here, unlike
        // getSelectedAdminUserList.
        return this.pluginSettings.get(UserManagementPluginCommonConstants.ADD_GROUP_LIST.getKey());
    }

    public Boolean getRemoveGroupsFromInactive() {
        // Same read rule as getReActivateUser: blank is false, otherwise toBoolean decides.
        String removeGroupsFromInactive = (String) this.pluginSettings.get(UserManagementPluginCommonConstants.REMOVE_GROUP_FROM_INACTIVE_USER.getKey());
        if (StringUtils.isBlank(removeGroupsFromInactive)) {
            return Boolean.FALSE;
        }
        return Boolean.valueOf(BooleanUtils.toBoolean(removeGroupsFromInactive));
    }

    public void setRemoveGroupsFromInactive(Boolean removeGroupsFromInactive) {
        this.pluginSettings.put(UserManagementPluginCommonConstants.REMOVE_GROUP_FROM_INACTIVE_USER.getKey(), BooleanUtils.toString(removeGroupsFromInactive, "true", "false", "false"));
    }

    public Object getRemoveGroups() {
        // Raw Object, and null when unset; callers cast it and must handle null themselves.
        return this.pluginSettings.get(UserManagementPluginCommonConstants.REMOVE_GROUP_LIST.getKey());
    }

    public void setRemoveGroups(ArrayList<String> removeGroupsList) {
        // Stores the list object under its own key, separate from the add list of setAddGroups.
        this.pluginSettings.put(UserManagementPluginCommonConstants.REMOVE_GROUP_LIST.getKey(), removeGroupsList);
    }

    public void setAddGroupsToActiveUsers(Boolean addGroupsToActive) {
        this.pluginSettings.put(UserManagementPluginCommonConstants.ADD_GROUPS_TO_ACTIVE_USER.getKey(), BooleanUtils.toString(addGroupsToActive, "true", "false", "false"));
    }

    public Boolean getAddGroupsToActiveUsers() {
        // Blank is false; this key is also read through getAddGroupsToActiveUser.
        String addGroupsToActive = (String) this.pluginSettings.get(UserManagementPluginCommonConstants.ADD_GROUPS_TO_ACTIVE_USER.getKey());
        if (StringUtils.isBlank(addGroupsToActive)) {
            return Boolean.FALSE;
        }
        return Boolean.valueOf(BooleanUtils.toBoolean(addGroupsToActive));
    }

    public void setGroupsAssignToActiveUser(ArrayList<String> groupsListAssignToActiveUser) {
        // The list read back by getGroupsAssignToActiveUser and, as a typed copy, by
        // getGroupsAssignToActiveUsers.
        this.pluginSettings.put(UserManagementPluginCommonConstants.GROUP_ASSIGN_TO_ACTIVE_USER.getKey(), groupsListAssignToActiveUser);
    }

    public Object getGroupsAssignToActiveUser() {
        return this.pluginSettings.get(UserManagementPluginCommonConstants.GROUP_ASSIGN_TO_ACTIVE_USER.getKey());

    }

    public void setRuleBaseGroupMapping(Boolean ruleBaseGroupMapping) {
        this.pluginSettings.put(UserManagementPluginCommonConstants.RULE_BASE_GROUP_MAPPING.getKey(), BooleanUtils.toString(ruleBaseGroupMapping, "true", "false", "false"));
    }

    public Boolean getRuleBaseGroupMapping() {
        // Same two-step read as the other flags: blank is false, otherwise toBoolean decides.
        String ruleBaseGroupMapping = (String) this.pluginSettings.get(UserManagementPluginCommonConstants.RULE_BASE_GROUP_MAPPING.getKey());
        if (StringUtils.isBlank(ruleBaseGroupMapping)) {
            return Boolean.FALSE;
        }
        return Boolean.valueOf(BooleanUtils.toBoolean(ruleBaseGroupMapping));
    }

    public void setGroupCondition(ArrayList<String> groupCondition) {
        // Stored as a list of its own. Nothing in this class links an entry here to an entry in
        // the list of setAddGroupBaseOnRule.
        this.pluginSettings.put(UserManagementPluginCommonConstants.GROUP_CONDITION.getKey(), groupCondition);
    }

    public Object getGroupCondition() {
        return this.pluginSettings.get(UserManagementPluginCommonConstants.GROUP_CONDITION.getKey());
    }

    public void setAddGroupBaseOnRule(ArrayList<String> addGroupBaseOnRule) {
        this.pluginSettings.put(UserManagementPluginCommonConstants.ADD_GROUP_BASE_ON_RULE.getKey(), addGroupBaseOnRule);
    }

    public Object getAddGroupBaseOnRule() {
        // Raw Object, and null when never set.
        return this.pluginSettings.get(UserManagementPluginCommonConstants.ADD_GROUP_BASE_ON_RULE.getKey());
    }

    public Boolean getAutoDeActivateUsers() {
        // Blank is false, and text other than the words toBoolean accepts is also false.
        String autodeactivatecheck = (String) this.pluginSettings.get(UserManagementPluginCommonConstants.AUTO_DEACTIVATE_USER.getKey());
        if (StringUtils.isBlank(autodeactivatecheck)) {
            return Boolean.FALSE;
        }
        return Boolean.valueOf(BooleanUtils.toBoolean(autodeactivatecheck));
    }

    public void setAutoDeActivateUsers(Boolean autodeactivatecheck) {
        this.pluginSettings.put(UserManagementPluginCommonConstants.AUTO_DEACTIVATE_USER.getKey(), BooleanUtils.toString(autodeactivatecheck, "true", "false", "false"));
    }

    public Boolean getAutoDeleteUsers() {
        // Blank is false, so user deletion stays off until the key is written as true.
        String autodeletecheck = (String) this.pluginSettings.get(UserManagementPluginCommonConstants.AUTO_DELETE_USER.getKey());

        if (StringUtils.isBlank(autodeletecheck)) {
            return Boolean.FALSE;
        }
        return Boolean.valueOf(BooleanUtils.toBoolean(autodeletecheck));
    }

    public void setAutoDeleteUsers(Boolean autodeletecheck) {
        this.pluginSettings.put(UserManagementPluginCommonConstants.AUTO_DELETE_USER.getKey(), BooleanUtils.toString(autodeletecheck, "true", "false", "false"));
    }

    public Boolean getEnableAutoRemoveFromGroup() {
        String enableAutoRemoveFromGroup = (String) this.pluginSettings.get(UserManagementPluginCommonConstants.ENABLE_AUTO_REMOVE_GROUP.getKey());
        // Gives the same result as the early-return flag getters: blank becomes "false" before
        // toBoolean, whose primitive result is autoboxed to Boolean.
        return BooleanUtils.toBoolean(StringUtils.defaultIfBlank(enableAutoRemoveFromGroup, "false"));
    }

    public void setEnableAutoRemoveFromGroup(Boolean enableAutoRemoveFromGroup) {
        this.pluginSettings.put(UserManagementPluginCommonConstants.ENABLE_AUTO_REMOVE_GROUP.getKey(), BooleanUtils.toString(enableAutoRemoveFromGroup, "true", "false", "false"));
    }

    public Boolean getEnableAutoAddGroupToUser() {
        String enableAutoAddGroupToUser = (String) this.pluginSettings.get(UserManagementPluginCommonConstants.ENABLE_AUTO_Add_GROUP.getKey());
        // Same defaultIfBlank-then-toBoolean read as getEnableAutoRemoveFromGroup, on the auto-add
        // key.
        return BooleanUtils.toBoolean(StringUtils.defaultIfBlank(enableAutoAddGroupToUser, "false"));
    }

    public void setEnableAutoAddGroupToUser(Boolean enableAutoAddGroupToUser) {
        this.pluginSettings.put(UserManagementPluginCommonConstants.ENABLE_AUTO_Add_GROUP.getKey(), BooleanUtils.toString(enableAutoAddGroupToUser, "true", "false", "false"));
    }

    public Boolean getEnableCrowdROUser() {
        String enableCrowdROUser = (String) this.pluginSettings.get(UserManagementPluginCommonConstants.ENABLE_CROWD_READ_ONLY_USER.getKey());
        // Unset or blank reads as false through the "false" fallback.
        return BooleanUtils.toBoolean(StringUtils.defaultIfBlank(enableCrowdROUser, "false"));
    }

    public void setEnableCrowdROUser(Boolean enableCrowdROUser) {
        this.pluginSettings.put(UserManagementPluginCommonConstants.ENABLE_CROWD_READ_ONLY_USER.getKey(), BooleanUtils.toString(enableCrowdROUser, "true", "false", "false"));
    }

    public String getUsernameSuffix() {
        String usernameSuffix = (String) this.pluginSettings.get(UserManagementPluginCommonConstants.USERNAME_SUFFIX.getKey());
        // Only null is replaced by empty text. A stored value is returned untrimmed, with any
        // spaces around it.
        return usernameSuffix == null ? "" : usernameSuffix;
    }

    public void setUsernameSuffix(String usernameSuffix) {
        // A null argument is written as empty text, so after any call the getter finds a String.
        this.pluginSettings.put(UserManagementPluginCommonConstants.USERNAME_SUFFIX.getKey(), usernameSuffix == null ? "" : usernameSuffix);
    }

    public Boolean getPreviousSchedulerFlag() {
        String previousSchedulerFlag = (String) this.pluginSettings.get(UserManagementPluginCommonConstants.PREVIOUS_SCHEDULER_FLAG.getKey());
        // Blank is false, otherwise toBoolean decides.
        if (StringUtils.isBlank(previousSchedulerFlag)) {
            return Boolean.FALSE;
        }
        return Boolean.valueOf(BooleanUtils.toBoolean(previousSchedulerFlag));
    }

    public void setPreviousSchedulerFlag(Boolean previousSchedulerFlag) {
        this.pluginSettings.put(UserManagementPluginCommonConstants.PREVIOUS_SCHEDULER_FLAG.getKey(), BooleanUtils.toString(previousSchedulerFlag, "true", "false", "false"));
    }

    public void setMailServer(String MailServer) {
        // Null is written as empty text, so getMailServer returns "" whether the value was never
        // set or was set to null.
        this.pluginSettings.put(UserManagementPluginCommonConstants.MAIL_SERVER.getKey(), MailServer != null ? MailServer : "");
    }

    public String getMailServer() {
        // Reads the key twice, once to test for null and once to return it.
        return this.pluginSettings.get(UserManagementPluginCommonConstants.MAIL_SERVER.getKey()) != null ? (String) this.pluginSettings.get(UserManagementPluginCommonConstants.MAIL_SERVER.getKey()) : "";
    }

    public String getMailPeriod() {
        // Returned as text and not parsed. Blank falls back to "1".
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get(UserManagementPluginCommonConstants.MAIL_PERIOD.getKey()), "1");
    }

    public void setMailPeriod(String numberOfDays) {
        this.pluginSettings.put(UserManagementPluginCommonConstants.MAIL_PERIOD.getKey(), String.valueOf(numberOfDays));
    }

    public Boolean getAutoDeactivateNeverLoggedInUser() {
        // Blank is false, so never-logged-in users are left active until this key is written as
        // true.
        String neverloggedinusers = (String) this.pluginSettings.get(UserManagementPluginCommonConstants.AUTO_DEACTIVATE_NEVER_LOGGEDIN_USERS.getKey());
        if (StringUtils.isBlank(neverloggedinusers)) {
            return Boolean.FALSE;
        }
        return Boolean.valueOf(BooleanUtils.toBoolean(neverloggedinusers));
    }

    public void setAutoDeactivateNeverLoggedInUser(Boolean neverloggedinusers) {
        this.pluginSettings.put(UserManagementPluginCommonConstants.AUTO_DEACTIVATE_NEVER_LOGGEDIN_USERS.getKey(), BooleanUtils.toString(neverloggedinusers, "true", "false", "false"));
    }

    public Boolean getSendMailToNeverLoggedInUsers() {
        String sendMailToNeverLoggedInUsers = (String) this.pluginSettings.get(UserManagementPluginCommonConstants.SEND_MAIL_TO_NEVER_LOGGED_IN_USERS.getKey());
        // Blank is false, otherwise toBoolean decides.
        if (StringUtils.isBlank(sendMailToNeverLoggedInUsers)) {
            return Boolean.FALSE;
        }
        return Boolean.valueOf(BooleanUtils.toBoolean(sendMailToNeverLoggedInUsers));
    }

    public void setSendMailToNeverLoggedInUsers(Boolean sendMailToNeverLoggedInUsers) {
        this.pluginSettings.put(UserManagementPluginCommonConstants.SEND_MAIL_TO_NEVER_LOGGED_IN_USERS.getKey(), BooleanUtils.toString(sendMailToNeverLoggedInUsers, "true", "false", "false"));
    }

    public String getMailServerForNeverLoggedIn() {
        // Unlike getMailServer, this returns null when unset, and the setter stores its argument
        // with no null fallback.
        return (String) this.pluginSettings.get(UserManagementPluginCommonConstants.MAIL_SERVER_FOR_NEVER_LOGGED_IN.getKey());
    }

    public void setMailServerForNeverLoggedIn(String mailServerForNeverLoggedIn) {
        this.pluginSettings.put(UserManagementPluginCommonConstants.MAIL_SERVER_FOR_NEVER_LOGGED_IN.getKey(), mailServerForNeverLoggedIn);
    }

    public String getMailPeriodForNeverLoggedInUsers() {
        // Returned as text, not parsed. Blank falls back to "1", as in getMailPeriod.
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get(UserManagementPluginCommonConstants.MAIL_PERIOD_FOR_NEVER_LOGGED_IN_USERS.getKey()), "1");
    }

    public void setMailPeriodForNeverLoggedInUsers(String mailPeriodForNeverLoggedInUsers) {
        this.pluginSettings.put(UserManagementPluginCommonConstants.MAIL_PERIOD_FOR_NEVER_LOGGED_IN_USERS.getKey(), String.valueOf(mailPeriodForNeverLoggedInUsers));
    }

    public String getMailSubForNeverLoggedInUsers() {
        String mailSubForNeverLoggedInUsers = (String) this.pluginSettings.get(UserManagementPluginCommonConstants.MAIL_SUB_FOR_NEVER_LOGGED_IN_USERS.getKey());
        // Null and empty text both fall back to "Deactivating User". Text made only of spaces is
        // kept, because the test is isEmpty, not isBlank.
        return mailSubForNeverLoggedInUsers != null && !mailSubForNeverLoggedInUsers.isEmpty() ? mailSubForNeverLoggedInUsers : "Deactivating User";
    }

    public void setMailSubForNeverLoggedInUsers(String mailSubForNeverLoggedInUsers) {
        // Writes the fallback itself, so after any call the key holds a non-empty subject.
        this.pluginSettings.put(UserManagementPluginCommonConstants.MAIL_SUB_FOR_NEVER_LOGGED_IN_USERS.getKey(), mailSubForNeverLoggedInUsers != null && !mailSubForNeverLoggedInUsers.isEmpty() ? mailSubForNeverLoggedInUsers : "Deactivating User");
    }

    public String getMailTextForNeverLoggedInUsers() {
        String mailTextForNeverLoggedInUsers = (String) this.pluginSettings.get(UserManagementPluginCommonConstants.MAIL_TEXT_FOR_NEVER_LOGGED_IN_USERS.getKey());
        // The fallback body carries $$username$$ and $$days$$ tokens. This class returns them
        // untouched; they are not replaced here.
        return mailTextForNeverLoggedInUsers != null && !mailTextForNeverLoggedInUsers.isEmpty() ? mailTextForNeverLoggedInUsers : "Hello $$username$$,\n\nWe would like to inform you that your account is scheduled for deactivation due to inactivity in the last $$days$$ days. If you have any questions or require further information, please don't hesitate to contact your Administrator.\n\nThank you.";
    }

    public void setMailTextForNeverLoggedInUsers(String mailTextForNeverLoggedInUsers) {
        // Stores the full fallback body when given null or empty text, so the getter's own
        // fallback is reached only while the key was never written.
        this.pluginSettings.put(UserManagementPluginCommonConstants.MAIL_TEXT_FOR_NEVER_LOGGED_IN_USERS.getKey(), mailTextForNeverLoggedInUsers == null || mailTextForNeverLoggedInUsers.isEmpty() ? "Hello $$username$$,\n\nWe would like to inform you that your account is scheduled for deactivation due to inactivity in the last $$days$$ days. If you have any questions or require further information, please don't hesitate to contact your Administrator.\n\nThank you." : mailTextForNeverLoggedInUsers);
    }

    public String getMailSubjectForCreatedUser() {
        String userCreationSubject = (String) this.pluginSettings.get(UserManagementPluginCommonConstants.MAIL_SUBJECT_FOR_CREATED_USER.getKey());
        // The fallback subject is built on each call from SAL's platform id, so an unset key
        // yields a subject naming the running application.
        if (userCreationSubject == null || userCreationSubject.isEmpty()) {
            userCreationSubject = "Welcome to " + this.applicationProperties.getPlatformId() + " - Your Account Details";
        }

        return userCreationSubject;
    }

    public void setMailSubjectForCreatedUser(String userCreationSubject) {
        // Stores the built fallback, so the platform id is fixed at the time of this call rather
        // than read again later.
        this.pluginSettings.put(UserManagementPluginCommonConstants.MAIL_SUBJECT_FOR_CREATED_USER.getKey(), userCreationSubject != null && !userCreationSubject.isEmpty() ? userCreationSubject : "Welcome to " + this.applicationProperties.getPlatformId() + " - Your Account Details");
    }

    public String getMailTextForCreatedUser() {
        LOGGER.debug("aaplication used : " + applicationProperties.getPlatformId());
        String userCreationText = (String) this.pluginSettings.get(UserManagementPluginCommonConstants.MAIL_TEXT_FOR_CREATED_USER.getKey());
        // The fallback is HTML with $$FULLNAME$$, $$USERNAME$$ and $$EMAIL$$ tokens and the
        // platform id in the heading. $$FULLNAME$$ appears twice, so a replacement has to cover
        // every occurrence.
        if (userCreationText == null || userCreationText.isEmpty()) {
            userCreationText = "<html>\n<body> \n" +
                    "\n" +
                    "<h2>Welcome to "
                    + this.applicationProperties.getPlatformId() +
                    "</h2>\n" +
                    "\n" +
                    "Hello <b>$$FULLNAME$$</b>,<br>\n" +
                    "Your account has been successfully created. Here are your account details:<br><br>\n" +
                    "\n" +
                    "<b>Username</b>  :- $$USERNAME$$<br>\n" +
                    "<b>Email ID</b> &nbsp;&nbsp;&nbsp;:- $$EMAIL$$<br>\n" +
                    "<b>Full Name</b> :- $$FULLNAME$$<br><br>\n" +
                    "\n" +
                    "If you have any questions or need further assistance, please don't hesitate to contact your administrator.<br><br>\n" +
                    "\n" +
                    "Thank you.<br>\n" +
                    "\n" +
                    "</body>\n" +
                    "</html>";
        }

        return userCreationText;
    }

    public void setMailTextForCreatedUser(String mailText) {
        // Repeats the getter's fallback body word for word. An edit to one copy changes only what
        // is stored or only what is read.
        this.pluginSettings.put(UserManagementPluginCommonConstants.MAIL_TEXT_FOR_CREATED_USER.getKey(), mailText != null && !mailText.isEmpty() ? mailText : "<html>\n<body> \n" +
                "\n" +
                "<h2>Welcome to "
                + this.applicationProperties.getPlatformId() +
                "</h2>\n" +
                "\n" +
                "Hello <b>$$FULLNAME$$</b>,<br>\n" +
                "Your account has been successfully created. Here are your account details:<br><br>\n" +
                "\n" +
                "<b>Username</b>  :- $$USERNAME$$<br>\n" +
                "<b>Email ID</b> &nbsp;&nbsp;&nbsp;:- $$EMAIL$$<br>\n" +
                "<b>Full Name</b> :- $$FULLNAME$$<br><br>\n" +
                "\n" +
                "If you have any questions or need further assistance, please don't hesitate to contact your administrator.<br><br>\n" +
                "\n" +
                "Thank you.<br>\n" +
                "\n" +
                "</body>\n" +
                "</html>");
    }

    public Boolean getSendMailToImportUser() {
        // The inner toBoolean already turns null or unknown text into false, so unset reads as
        // false.
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) this.pluginSettings.get(UserManagementPluginCommonConstants.SEND_MAIL_TO_IMPORT_USERS.getKey())), false);
    }

    public void setSendMailToImportUser(Boolean sendMailNotification) {
        this.pluginSettings.put(UserManagementPluginCommonConstants.SEND_MAIL_TO_IMPORT_USERS.getKey(), BooleanUtils.toString(sendMailNotification, "true", "false", "false"));
    }

    public Boolean getSendPasswordResetMail() {
        // Same read as getSendMailToImportUser, on the password-reset key: null or unknown text is
        // false.
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get(UserManagementPluginCommonConstants.SEND_PASSWORD_RESET_MAIL.getKey())), false);
    }

    public void setSendPasswordResetMail(Boolean sendPasswordResetMail) {
        pluginSettings.put(UserManagementPluginCommonConstants.SEND_PASSWORD_RESET_MAIL.getKey(), BooleanUtils.toString(sendPasswordResetMail, "true", "false", "false"));
    }

    public String getPasswordCreationText() {
        // A fixed HTML body, not read from settings. Its placeholders are bare words without $$
        // markers: FULLNAME (twice), USERNAME, EMAIL, PasswordResetURL and ResendMailURL.
        return "<html><body><h3><b>Congratulations!</b></h3><b>FULLNAME</b>, your account has been created. <br><br>\n\n" +
                "To reset your password, please click the link below:<br><br>\n"
                + "<a href='PasswordResetURL' style='text-decoration: none;color: #1155cc; font-weight: bold; padding: 6px;font-size: 14px;line-height: 1.429;font-family: Arial, sans-serif;'>" +
                "Reset Password</a><br><br>\n" +
                "This password reset request is valid for the next 24 hours.<br><br>\n\n" +
                "Don't worry you can always ask for a new password using the following link:<br>\n" +
                "ResendMailURL<br><br>\n\n" +
                "Here are the details of your account: <br>\n<b>Username</b> : USERNAME<br>\n<b>Email ID</b> &nbsp;&nbsp;&nbsp;: EMAIL<br>\n<b>Full Name</b>: FULLNAME<br><br>\n\n" +
                "Thank you!" +
                "</body></html>";
    }

    public Boolean getOnlyLoggedinOnce() {
        // Blank is false, otherwise toBoolean decides.
        String onlyLoggedinOnce = (String) this.pluginSettings.get(UserManagementPluginCommonConstants.ONLY_LOGGEDIN_ONCE.getKey());
        if (StringUtils.isBlank(onlyLoggedinOnce)) {
            return Boolean.FALSE;
        }
        return Boolean.valueOf(BooleanUtils.toBoolean(onlyLoggedinOnce));
    }

    /**
     * Static and independent of the store. Blank input, including null, comes back unchanged.
     * Otherwise Jsoup parses it as HTML and keeps only the text, with tags removed, entities
     * decoded and runs of whitespace collapsed, so "<b>Hi</b>  &amp; bye" becomes "Hi & bye".
     */
    public static String sanitizeText(String text) {
        if (StringUtils.isBlank(text)) {
            return text;
        } else {
            text = Jsoup.parse(text).text();
            return text;
        }
    }

    public void setOnlyLoggedinOnce(Boolean onlyLoggedinOnce) {
        // Uses the same true/false mapping as the other flag setters, so null is stored as
        // "false".
        this.pluginSettings.put(UserManagementPluginCommonConstants.ONLY_LOGGEDIN_ONCE.getKey(), BooleanUtils.toString(onlyLoggedinOnce, "true", "false", "false"));
    }

    public PluginSettings getPluginSettings() {
        // Exposes the live store, so a caller can read or write keys this class does not name.
        return pluginSettings;
    }

    public void setPluginSettings(PluginSettings pluginSettings) {
        // Replaces the store for every later call on this instance. The factory is not consulted
        // again.
        this.pluginSettings = pluginSettings;
    }

    public PluginSettingsFactory getPluginSettingsFactory() {
        return pluginSettingsFactory;
    }

    /**
     * Splits comma-separated group names into a new mutable list, and returns an empty list for
     * blank input. StringUtils.split treats a run of commas as one separator and drops leading and
     * trailing ones, so "a,,b," gives [a, b]. Tokens are not trimmed, so "a, b" gives "a" and " b"
     * with a leading space.
     */
    public ArrayList<String> convertSelect2StringToList(String groups) {
        ArrayList<String> groupsList = new ArrayList<>();
        if (StringUtils.isBlank(groups)) {
            return groupsList;
        }
        Collections.addAll(groupsList, StringUtils.split(groups, ","));
        groupsList.removeAll(Arrays.asList(null, ""));
        return groupsList;
    }

    public void setPluginSettingsFactory(PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    public Integer getAutoDeleteLogsAfterDays() {
        String autoDeleteLogsAfterDays = (String) this.pluginSettings.get(UserManagementPluginCommonConstants.AUTO_DELETE_AUDIT_LOGS_AFTER_DAYS.getKey());
        // isDigits accepts only unsigned digit strings, so null, blank, "-1" or "7d" all give
        // AUTO_CLEAR_LOG_TIME. A digit string too large for int, such as "3000000000", passes
        // isDigits and then makes createInteger throw NumberFormatException.
        if (NumberUtils.isDigits(autoDeleteLogsAfterDays)) {
            return NumberUtils.createInteger(autoDeleteLogsAfterDays);
        }
        return UserManagementPluginCommonConstants.AUTO_CLEAR_LOG_TIME;
    }

    public void setAutoDeleteLogsAfterDays(Integer autoDeleteLogsAfterDays) {
        // A null argument is stored as the text "null", which fails isDigits and so reads back as
        // AUTO_CLEAR_LOG_TIME.
        this.pluginSettings.put(UserManagementPluginCommonConstants.AUTO_DELETE_AUDIT_LOGS_AFTER_DAYS.getKey(), String.valueOf(autoDeleteLogsAfterDays));
    }

    public Boolean getSortByLastLogin() {
        LOGGER.debug("inside getSortBYLAst login");
        // The key is written by setSortByLastLogin through String.valueOf, so a null there is
        // stored as "null" and reads back here as false.
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) this.pluginSettings.get(UserManagementPluginCommonConstants.SORT_BY_LAST_LOGIN_TIME.getKey())), false);
    }

    public String getStartDateLastLoginTime() {
        // An unset start reads as the first day of the Unix epoch, in yyyy-MM-dd form.
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get(UserManagementPluginCommonConstants.START_DATE_LASTLOGINTIME.getKey()), "1970-01-01");
    }

    public void setStartDateLastLoginTime(String startDatelastLoginTime) {
        // A blank argument stores the epoch start. Any other value is trimmed before it is
        // written.
        this.pluginSettings.put(UserManagementPluginCommonConstants.START_DATE_LASTLOGINTIME.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(startDatelastLoginTime, "1970-01-01")));
    }

    public String getEndDateLastLoginTime() {
        // Builds today's date on every call, even when a stored value is then returned instead.
        Calendar cal = Calendar.getInstance();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String currentDateTime = dateFormat.format(new Date(cal.getTimeInMillis()));
        // Formats now as yyyy-MM-dd HH:mm and keeps the part before the space, which gives today's
        // date in the default time zone as yyyy-MM-dd.
        String[] dateAndTime = currentDateTime.split(" ");
        String currentDate = dateAndTime[0];
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get(UserManagementPluginCommonConstants.END_DATE_LASTLOGINTIME.getKey()), currentDate);
    }

    public void setEndDateLastLoginTime(String endDateLastLoginTime) {
        Calendar cal = Calendar.getInstance();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String currentDateTime = dateFormat.format(new Date(cal.getTimeInMillis()));
        String[] dateAndTime = currentDateTime.split(" ");
        String currentDate = dateAndTime[0];
        // A blank argument stores today's date, so a later read returns the day of this call, not
        // the current day.
        this.pluginSettings.put(UserManagementPluginCommonConstants.END_DATE_LASTLOGINTIME.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(endDateLastLoginTime, currentDate)));
    }

    public void setSortByLastLogin(Boolean sortByLastLogin) {
        // Uses String.valueOf rather than the three-argument toString, so null is written as
        // "null". The getter reads that as false.
        this.pluginSettings.put(UserManagementPluginCommonConstants.SORT_BY_LAST_LOGIN_TIME.getKey(), String.valueOf(sortByLastLogin));
    }

    public Boolean getAutoDeleteAuditLogs() {
        // This is the only flag in the class whose unset or blank value reads as true.
        String autoDeleteAuditLogs = StringUtils.defaultIfBlank((String) this.pluginSettings.get(UserManagementPluginCommonConstants.AUTO_DELETE_AUDIT_LOGS.getKey()), "true");
        return BooleanUtils.toBoolean(autoDeleteAuditLogs);
    }

    public void setAutoDeleteAuditLogs(Boolean autoDeleteAuditLogs) {
        this.pluginSettings.put(UserManagementPluginCommonConstants.AUTO_DELETE_AUDIT_LOGS.getKey(), BooleanUtils.toString(autoDeleteAuditLogs, "true", "false", "false"));
    }

    public Boolean getEnableDirectoryFilter() {
        // Blank falls back to "false".
        String enableDirectoryFilter = StringUtils.defaultIfBlank((String) this.pluginSettings.get(UserManagementPluginCommonConstants.ENABLE_DIRECTORY_FILTER.getKey()), "false");
        return BooleanUtils.toBoolean(enableDirectoryFilter);
    }

    public void setEnableDirectoryFilter(Boolean enableDirectoryFilter) {
        this.pluginSettings.put(UserManagementPluginCommonConstants.ENABLE_DIRECTORY_FILTER.getKey(), BooleanUtils.toString(enableDirectoryFilter, "true", "false", "false"));
    }

    public void setDirectoryFilterList(ArrayList<String> directoryFilterList) {
        // Stores the list object under the directory-filter key. getDirectoryFilterList returns it
        // as raw Object, and null when unset.
        this.pluginSettings.put(UserManagementPluginCommonConstants.DIRECTORY_FILTER_LIST.getKey(), directoryFilterList);

    }

    public Object getDirectoryFilterList() {
        return this.pluginSettings.get(UserManagementPluginCommonConstants.DIRECTORY_FILTER_LIST.getKey());
    }

    public void setEnableLicenseLimitAlert(Boolean enableLicenseLimitAlert) {
        this.pluginSettings.put(UserManagementPluginCommonConstants.ENABLE_LICENSE_LIMIT_ALERT.getKey(), BooleanUtils.toString(enableLicenseLimitAlert, "true", "false", "false"));
    }

    public Boolean getEnableLicenseLimitAlert() {
        // Blank falls back to "false".
        String enableLicenseLimitAlert = (String) StringUtils.defaultIfBlank((String) this.pluginSettings.get(UserManagementPluginCommonConstants.ENABLE_LICENSE_LIMIT_ALERT.getKey()), "false");
        return BooleanUtils.toBoolean(enableLicenseLimitAlert);
    }

    public void setUserLicenseLimit(String userLicenseLimit) {
        // Null is written as "0". The value stays text and is not checked to be a number.
        this.pluginSettings.put(UserManagementPluginCommonConstants.LICENSE_LIMIT_ALERT_COUNT.getKey(), userLicenseLimit != null ? userLicenseLimit : "0");
    }

    public String getUserLicenseLimit() {
        String userLicenseLimit = (String) this.pluginSettings.get(UserManagementPluginCommonConstants.LICENSE_LIMIT_ALERT_COUNT.getKey());
        // Unset reads as "0", as text rather than a number.
        return userLicenseLimit != null ? userLicenseLimit : "0";
    }

    public String getLicenseLimitAlertSubject() {
        // Fixed text, not stored. The $$APPLICATION$$ token is not replaced here.
        return "Action Required: $$APPLICATION$$ License Limit Exceeded";
    }

    public String getLicenseLimitAlertBody() {
        // A fixed HTML template that is not read from the store. Its $$Administrator$$,
        // $$userTier$$, $$currentCount$$ and $$licenseLimit$$ tokens are left as they are.
        String body = "<html>\n" +
                "<head>\n" +
                "    <style>\n" +
                "        body { font-family: Arial, sans-serif; }\n" +
                "        .container { padding: 20px; }\n" +
                "        .header { font-size: 15px; margin-bottom: 20px; }\n" +
                "        .details { margin-top: 20px; }\n" +
                "        .details ul { list-style-type: none; padding: 0; }\n" +
                "        .details ul li { margin-bottom: 10px; }\n" +
                "        .footer { margin-top: 20px; }\n" +
                "    </style>\n" +
                "</head>\n" +
                "<body>\n" +
                "    <div class='container'>\n" +
                "        <div class='header'>\n" +
                "            Hi <b>$$Administrator$$</b>,\n" +
                "        </div>\n" +
                "        <div class='content'>\n" +
                    "            You are receiving this alert because the current 'licensed user count' has exceeded the " +
                    "threshold set in the Bulk User Management app.\n" +
                "        </div>\n" +
                "        <div class='details'>\n" +
                    "            <b>Here is the license information:</b>\n" +
                "            <ul style='list-style-type: disc; margin-left: 20px;'>\n" +
                    "                <li>User tier for Jira : <b> $$userTier$$ </b></li>\n" +
                "                <li>Current licensed user count: <b>$$currentCount$$</b></li>\n" +
                "                <li>License threshold set in app: <b>$$licenseLimit$$</b></li>\n" +
                "            </ul>\n" +
                "        </div>\n" +
                "        <div class='footer'>\n" +
                "         Please take a moment to review the licensed users and identify any accounts that can be deactivated to " +
                    "avoid upgrading to a higher user tier. To streamline this process, consider enabling the auto-deactivation feature to manage inactive users automatically." +
                    "<br/>            <br/>\n" +
                    "            Thanks,<br/>\n" +
                    "            <b>Acme Apps</b>" +
                "        </div>\n" +
                "    </div>\n" +
                "</body>\n" +
                "</html>";

        return body;
    }

    public void setSelectedAdminUserList(ArrayList<String> filteredAdminList) {
        // Null becomes a new empty list, so an empty list rather than null is written.
        this.pluginSettings.put(UserManagementPluginCommonConstants.SELECTED_ADMIN_USER_LIST.getKey(),
                filteredAdminList != null ? filteredAdminList : new ArrayList<>());                          // Store in plugin settings
    }

    public Object getSelectedAdminUserList() {
        Object adminUserList = this.pluginSettings.get(UserManagementPluginCommonConstants.SELECTED_ADMIN_USER_LIST.getKey());
        // Unset returns a fresh empty list that is not stored, so adding to it changes nothing
        // kept in settings.
        return adminUserList != null ? adminUserList : new ArrayList<>();
    }

    public void setMailServerForLicenseAlert(String mailServerForLicenseAlert) {
        // Same null-to-empty rule as setMailServer, under the license-alert key.
        this.pluginSettings.put(UserManagementPluginCommonConstants.MAIL_SERVER_FOR_LICENSE_ALERT.getKey(), mailServerForLicenseAlert != null ? mailServerForLicenseAlert : "");

    }

    public String getMailServerForLicenseAlert() {
        return this.pluginSettings.get(UserManagementPluginCommonConstants.MAIL_SERVER_FOR_LICENSE_ALERT.getKey()) != null ? (String) this.pluginSettings.get(UserManagementPluginCommonConstants.MAIL_SERVER_FOR_LICENSE_ALERT.getKey()) : "";
    }


    public Boolean getEnableExcludeGroups() {
        // Blank falls back to "false".
        String enableExcludeGroups = StringUtils.defaultIfBlank((String) this.pluginSettings.get(UserManagementPluginCommonConstants.ENABLE_EXCLUDE_GROUPS.getKey()), "false");
        return BooleanUtils.toBoolean(enableExcludeGroups);
    }

    public void setEnableExcludeGroups(Boolean enableExcludeGroups) {
        this.pluginSettings.put(UserManagementPluginCommonConstants.ENABLE_EXCLUDE_GROUPS.getKey(), BooleanUtils.toString(enableExcludeGroups, "true", "false", "false"));
    }

    public Boolean getMailNotification() {
        // Blank falls back to "false", then toBoolean decides.
        String mailNotificationCheck = StringUtils.defaultIfBlank((String) this.pluginSettings.get(UserManagementPluginCommonConstants.MAIL_NOTIFICATIoN_CHECK.getKey()), "false");
        return BooleanUtils.toBoolean(mailNotificationCheck);
    }

    public void setMailNotification(Boolean mailNotificationCheck) {
        this.pluginSettings.put(UserManagementPluginCommonConstants.MAIL_NOTIFICATIoN_CHECK.getKey(), BooleanUtils.toString(mailNotificationCheck, "true", "false", "false"));
    }

    public String getMailText() {
        String mailText = (String) this.pluginSettings.get(UserManagementPluginCommonConstants.MAIL_TEXT.getKey());
        // The fallback body uses $$username$$, $$last_login_date$$ and $$days$$ tokens. Null or
        // empty text falls back to it.
        return mailText != null && !mailText.isEmpty() ? mailText : "Hello $$username$$,\n\nWe noticed that you logged in on $$last_login_date$$, and wanted to inform you that your account is set to be deactivated due to In-Active since $$days$$ days. \n\nIf you have any questions or require further information, please don't hesitate to contact your Administrator.\n\nThank you.";
    }

    public void setMailText(String mailtext) {
        // Writes the fallback body when given null or empty text, so after any call the key holds
        // a non-empty body.
        this.pluginSettings.put(UserManagementPluginCommonConstants.MAIL_TEXT.getKey(), mailtext == null || mailtext.isEmpty() ? "Hello $$username$$,\n\nWe noticed that you logged in on $$last_login_date$$, and wanted to inform you that your account is set to be deactivated due to In-Active since $$days$$ days. \n\nIf you have any questions or require further information, please don't hesitate to contact your Administrator.\n\nThank you." : mailtext);
    }

    public String getSubText() {
        String subText = (String) this.pluginSettings.get(UserManagementPluginCommonConstants.MAIL_SUBJECT_TEXT.getKey());
        // Same "Deactivating User" fallback as the never-logged-in subject, but kept under a
        // separate key.
        return subText != null && !subText.isEmpty() ? subText : "Deactivating User";
    }

    public void setSubText(String subText) {
        this.pluginSettings.put(UserManagementPluginCommonConstants.MAIL_SUBJECT_TEXT.getKey(), subText != null && !subText.isEmpty() ? subText : "Deactivating User");
    }

    public String getSettingOfAssignTikcet() {
        String assignTicketSetting = (String) this.pluginSettings.get(UserManagementPluginCommonConstants.ASSIGN_TICKET_SETTINGS.getKey());
        // Null or empty falls back to "Action". Text of only spaces is kept.
        return assignTicketSetting != null && !assignTicketSetting.isEmpty() ? assignTicketSetting : "Action";
    }

    public void setSettingOfAssignTikcet(String selectedOption) {
        this.pluginSettings.put(UserManagementPluginCommonConstants.ASSIGN_TICKET_SETTINGS.getKey(), selectedOption != null && !selectedOption.isEmpty() ? selectedOption : "Action");
    }

    public void setAssignTicketToUser(ArrayList<String> userNames) {
        // Stores the list object, and may store null; getAssignTicketToUser returns that null
        // unchanged.
        this.pluginSettings.put(UserManagementPluginCommonConstants.ASSIGN_TICKET_TO_USER.getKey(), userNames);
    }

    public Object getAssignTicketToUser() {
        // Unchecked cast of the stored value to ArrayList of String.
        ArrayList<String> assigntoUser = (ArrayList<String>) this.pluginSettings.get(UserManagementPluginCommonConstants.ASSIGN_TICKET_TO_USER.getKey());
        // When the list is present but empty, "Unassign" is added to the list object the store
        // returned before it is handed back. A null value stays null.
        if (assigntoUser != null && assigntoUser.isEmpty()) {
            assigntoUser.add("Unassign");
        }
        return assigntoUser;
    }

    public Object getExcludeGroups() {
        // When unset, this runs a Crowd group search on every call and returns a one-name default
        // without saving it, so the default can change as groups change until setExcludeGroups
        // stores a list.
        if (this.pluginSettings.get(UserManagementPluginCommonConstants.EXCLUDE_GROUPS.getKey()) == null) {
            return getDefaultGroupsForInitialConfiguration();
        }
        return this.pluginSettings.get(UserManagementPluginCommonConstants.EXCLUDE_GROUPS.getKey());
    }

    public void setExcludeGroups(ArrayList<String> excludeGroups) {
        // Stores the list object. Once any list is stored, even an empty one, the Crowd fallback
        // is no longer used.
        this.pluginSettings.put(UserManagementPluginCommonConstants.EXCLUDE_GROUPS.getKey(), excludeGroups);

    }

    public Object getAutoRemoveGroups() {
        // Raw Object, null when unset; getGroupsToRemoveList gives a typed, non-null view of it.
        return this.pluginSettings.get(UserManagementPluginCommonConstants.AUTO_REMOVE_GROUPS.getKey());
    }

    public void setAutoRemoveGroups(ArrayList<String> autoRemoveGroupsList) {
        this.pluginSettings.put(UserManagementPluginCommonConstants.AUTO_REMOVE_GROUPS.getKey(), autoRemoveGroupsList);

    }

    public Object getAutoAddGroups() {
        // Raw Object, and null when unset.
        return this.pluginSettings.get(UserManagementPluginCommonConstants.AUTO_ADD_GROUPS.getKey());
    }

    public void setAutoAddGroups(ArrayList<String> autoAddGroupsList) {
        this.pluginSettings.put(UserManagementPluginCommonConstants.AUTO_ADD_GROUPS.getKey(), autoAddGroupsList);
    }

    public Object getGroupsToDelete() {
        // Shares the fallback of getExcludeGroups, the first group name the Crowd search yields,
        // again without storing it.
        if (this.pluginSettings.get(UserManagementPluginCommonConstants.GROUPS_TO_DELETE.getKey()) == null) {
            return getDefaultGroupsForInitialConfiguration();
        }
        return this.pluginSettings.get(UserManagementPluginCommonConstants.GROUPS_TO_DELETE.getKey());
    }

    public void setGroupsToDelete(ArrayList<String> groupsToDelete) {
        this.pluginSettings.put(UserManagementPluginCommonConstants.GROUPS_TO_DELETE.getKey(), groupsToDelete);

    }

    public List<String> getAuditLogs() {
        if (this.pluginSettings.get(UserManagementPluginCommonConstants.AUDIT_LOGS.getKey()) != null) {
            // Unchecked cast to a List of Strings. Each entry is one JSON text that
            // getLogsToDisplay decodes.
            return (List<String>) this.pluginSettings.get(UserManagementPluginCommonConstants.AUDIT_LOGS.getKey());
        }
        // Unset gives a new empty list that is not stored.
        return new ArrayList<>();
    }

    public void setAuditLogs(List<String> auditLogList) {
        // Replaces the whole list. Adding one entry means reading the list, adding to it and
        // writing it back.
        this.pluginSettings.put(UserManagementPluginCommonConstants.AUDIT_LOGS.getKey(), auditLogList);
    }

    public String getNoOfDaysForUsersDashboard() {
        // Returned as text, not parsed. Blank falls back to the shared default-days constant.
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get(UserManagementPluginCommonConstants.USER_DASHBOARD_PERIOD.getKey()), UserManagementPluginCommonConstants.DEAFULT_NUMBER_OF_DAYS);
    }

    public void setNoOfDaysForUsersDashboard(String noOfDays) {
        // Stored as given, with no blank fallback, so null or empty text later reads as the
        // default constant.
        this.pluginSettings.put(UserManagementPluginCommonConstants.USER_DASHBOARD_PERIOD.getKey(), noOfDays);
    }

    /**
     * Searches Crowd for every group, collects distinct names in the order the search yields them,
     * and returns a list holding only the first name, or an empty list when there are no groups.
     * If the search yields A, B, A, C, the names collected are A, B, C and the result is [A].
     */
    public List<String> getDefaultGroupsForInitialConfiguration() {
        List<String> groupList = new ArrayList<>();
        // ALL_RESULTS lifts the result limit, so every group is fetched even though only the first
        // name is kept.
        EntityQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group()).returningAtMost(EntityQuery.ALL_RESULTS);
        LOGGER.debug("Query for Group : " + query);
        Iterable<Group> groupsFromSystem = this.crowdService.search(query);

        for (Group group : groupsFromSystem) {
            // Skips a name already collected, so a group yielded twice counts once.
            if (!groupList.contains(group.getName())) {
                groupList.add(group.getName());
            }
        }

        List<String> excludeGroup = new ArrayList<>();
        if (groupList.size() > 0) {
            excludeGroup.add(groupList.get(0));
        }

        LOGGER.debug("Exclude Group::" + excludeGroup);
        return excludeGroup;
    }

    /**
     * Keeps the entries that match every filter: username as a case-insensitive substring, ip
     * exactly, and action and status exactly unless they are "All Actions" or "All Status". A
     * blank username or ip matches every entry. The result holds the original JSON texts in
     * reversed order. Any period other than "All Days" or a whole number throws
     * NumberFormatException, and an entry date that does not parse throws ParseException.
     */
    public List<String> getLogsToDisplay(List<String> auditLogsList, String username, String ip, String action, String status, String period) throws ParseException {
        List<String> filteredAuditLogsList = new ArrayList<>();
        List<CommonAuditLogDetails> listOfAuditLogsObjects = new ArrayList<>();
        // Reverses the caller's list in place, not a copy. After the call the list passed in stays
        // reversed, and a second call on the same list flips it back.
        Collections.reverse(auditLogsList);
        LOGGER.debug("auditlog size :" + auditLogsList.size());
        Gson gson = new Gson();
        // Decodes every entry first with Gson into CommonAuditLogDetails. Index counter in the
        // next loop then points at the same entry in both lists, because both keep the same length
        // and order.
        for (int counter = 0; counter < auditLogsList.size(); counter++) {

            CommonAuditLogDetails backToObject = gson.fromJson(auditLogsList.get(counter), CommonAuditLogDetails.class);
            listOfAuditLogsObjects.add(backToObject);

        }
        // Now is read once, so every entry is compared with the same cutoff.
        Calendar calendar = Calendar.getInstance();
        long timeMilliSecs = calendar.getTimeInMillis();
        for (int counter = 0; counter < listOfAuditLogsObjects.size(); counter++) {
            if ((StringUtils.isBlank(username) || StringUtils.containsIgnoreCase(listOfAuditLogsObjects.get(counter).getUsername(), username)) && (StringUtils.isBlank(ip) || StringUtils.equals(listOfAuditLogsObjects.get(counter).getIpAddress(), ip)) && ((StringUtils.equals("All Actions", action) || StringUtils.equals(listOfAuditLogsObjects.get(counter).getAction(), action))) && (StringUtils.equals("All Status", status) || StringUtils.equals(listOfAuditLogsObjects.get(counter).getStatus(), status))) {
                // "All Days" keeps every entry that passed the other filters, and no date is
                // parsed.
                if (StringUtils.equals("All Days", period)) {
                    filteredAuditLogsList.add(auditLogsList.get(counter));
                } else {
                    // Example: period "7" gives a cutoff seven times ONE_DAY_TIME_IN_MILLISECOND
                    // before now. An entry from three days ago is after it and is kept; one from
                    // ten days ago is dropped. The product is taken in long, so it does not
                    // overflow int.
                    long intervalSelected = NumberUtils.createInteger(String.valueOf(period)).intValue();
                    long intervalSelectedInMilliSecs = intervalSelected * UserManagementPluginCommonConstants.ONE_DAY_TIME_IN_MILLISECOND;
                    long timeInPast = timeMilliSecs - intervalSelectedInMilliSecs;
                    Date dateBeforeInterval = new Date(timeInPast);
                    // Entry dates must match dd MMM yyyy HH:mm:ss z, with the month abbreviation
                    // read in the default locale. A new formatter is made for each entry that
                    // reaches this step.
                    Date parsedEntryDate = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z").parse(listOfAuditLogsObjects.get(counter).getDateAndTime());

                    // Zero or more means the entry is at or after the cutoff, so an entry exactly
                    // on the cutoff is kept.
                    int isEntryAfterInterval = parsedEntryDate.compareTo(dateBeforeInterval);
                    if (isEntryAfterInterval >= 0) {
                        filteredAuditLogsList.add(auditLogsList.get(counter));
                    }
                }
            }
        }
        LOGGER.debug("filterauditlog size :" + filteredAuditLogsList.size());
        return filteredAuditLogsList;
    }

    /*
     * Members of the Crowd pages. Near names of members above read the same
     * key through those members.
     */

    public String getBaseUrl() {
        // Delegates, so both spellings return the same absolute base URL.
        return getBaseURL();
    }

    public String getStart_date_lastLoginTime() {
        return getStartDateLastLoginTime();
    }

    public void setStart_date_lastLoginTime(String startDatelastLoginTime) {
        // Goes through setStartDateLastLoginTime, so the same trim and blank-to-epoch rule
        // applies.
        setStartDateLastLoginTime(startDatelastLoginTime);
    }

    public String getEnd_date_lastLoginTime() {
        return getEndDateLastLoginTime();
    }

    public void setEnd_date_lastLoginTime(String endDateLastLoginTime) {
        // Goes through setEndDateLastLoginTime, so a blank argument stores today's date.
        setEndDateLastLoginTime(endDateLastLoginTime);
    }

    public String getOfflineLicenseKey() {
        // Passes the constant OFFLINE_LICENSE_KEY itself as the key, with no getKey() call. The
        // setter uses the same form, so the two match.
        return (String) StringUtils.defaultIfBlank((String) this.pluginSettings.get(UserManagementPluginCommonConstants.OFFLINE_LICENSE_KEY), "");
    }

    public void setOfflineLicenseKey(String licenseKey) {
        this.pluginSettings.put(UserManagementPluginCommonConstants.OFFLINE_LICENSE_KEY, StringUtils.defaultIfBlank(licenseKey, ""));
    }

    public Boolean getEnableDebugLogs() {
        // The inner toBoolean turns null or unknown text into false, so debug logs are off when
        // unset.
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) this.pluginSettings.get(UserManagementPluginCommonConstants.IS_DEBUGLOGS_ENABLED.getKey())), false);
    }

    public void setEnableDebugLogs(Boolean enableDebugLogs) {
        this.pluginSettings.put(UserManagementPluginCommonConstants.IS_DEBUGLOGS_ENABLED.getKey(), BooleanUtils.toString(enableDebugLogs, "true", "false", "false"));
    }

    /**
     * "true" until the Crowd console page has shown its popup once and stored "false".
     */
    public String getShowPopup() {
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get(UserManagementPluginCommonConstants.SHOW_POPUP.getKey()), "true");
    }

    public void setShowPopup(String showPopup) {
        // Blank stores "true", so only a non-blank value such as "false" turns the popup off.
        this.pluginSettings.put(UserManagementPluginCommonConstants.SHOW_POPUP.getKey(), StringUtils.defaultIfBlank(showPopup, "true"));
    }

    public void setCsvUploadStatus(String csvUploadStatus) {
        // No getter in this class reads this key. Null is stored as empty text.
        this.pluginSettings.put(UserManagementPluginCommonConstants.CSV_UPLOAD_STATUS.getKey(), csvUploadStatus != null ? csvUploadStatus : "");
    }

    /**
     * The days after creation for a user who never logged in: the same value as
     * getNumberofDaysAfterUserCreation.
     */
    public long getNumberOfDaysForNeverLoggedUsers() {
        // Delegates, so this returns the same value and the same default as the
        // days-after-creation setting.
        return getNumberofDaysAfterUserCreation();
    }

    public long getDoNotDeactivatePeriod() {
        // Unset or blank reads as "0", and createInteger parses the text.
        String doNotDeactivatePeriod = StringUtils.defaultIfBlank((String) this.pluginSettings.get(UserManagementPluginCommonConstants.DO_NOT_DEACTIVATE_PERIOD.getKey()), "0");
        return NumberUtils.createInteger(doNotDeactivatePeriod);
    }

    public void setDoNotDeactivatePeriod(long doNotDeactivatePeriod) {
        this.pluginSettings.put(UserManagementPluginCommonConstants.DO_NOT_DEACTIVATE_PERIOD.getKey(), String.valueOf(doNotDeactivatePeriod));
    }

    public List<String> getExcludeUsersList() {
        Object excludeUsers = this.pluginSettings.get(UserManagementPluginCommonConstants.EXCLUDE_USERS.getKey());
        // Unchecked cast to a List of Strings. Unset gives a new empty list that is not stored.
        return excludeUsers != null ? (List<String>) excludeUsers : new ArrayList<>();
    }

    public void setExcludeUsersList(List<String> excludeUsersList) {
        // Stores the list object, and may store null; the getter then returns an empty list.
        this.pluginSettings.put(UserManagementPluginCommonConstants.EXCLUDE_USERS.getKey(), excludeUsersList);
    }

    /**
     * The exclude groups of getExcludeGroups (same key and default), typed.
     */
    public List<String> getExcludeGroupsList() {
        // The cast holds for both sources: a stored list, and the List that
        // getDefaultGroupsForInitialConfiguration returns when the key is unset.
        return (List<String>) getExcludeGroups();
    }

    /**
     * The groups removed from users: the list of getAutoRemoveGroups, typed, empty when unset.
     */
    public List<String> getGroupsToRemoveList() {
        Object groupsToRemove = getAutoRemoveGroups();
        // Unlike getAutoRemoveGroups, never returns null: an unset key gives a new empty list.
        return groupsToRemove != null ? (List<String>) groupsToRemove : new ArrayList<>();
    }

    public Boolean getAddGroupsToReactiveUser() {
        // Reads the same key as getAddGroupsToInactive.
        return getAddGroupsToInactive();
    }

    public Boolean getAddGroupsToActiveUser() {
        // Reads the same key as getAddGroupsToActiveUsers.
        return getAddGroupsToActiveUsers();
    }

    /**
     * The list of getGroupsAssignToActiveUser, typed, empty when unset.
     */
    public ArrayList<String> getGroupsAssignToActiveUsers() {
        Object groupsListAssignToActiveUser = getGroupsAssignToActiveUser();
        // Copies into a new ArrayList, so the caller may change the result without changing the
        // list object the store returned.
        return groupsListAssignToActiveUser != null ? new ArrayList<>((List<String>) groupsListAssignToActiveUser) : new ArrayList<>();
    }

    /**
     * "autoDeactivateUser", "removeGroupsFromUsers", "removeGroupsAndAutoDeactivate" or "none".
     */
    public String getActionOnUser() {
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get(UserManagementPluginCommonConstants.ACTION_ON_USER.getKey()), "none");
    }

    public void setActionOnUser(String actionOnUser) {
        // Blank stores "none", so the key never holds empty text after a set.
        this.pluginSettings.put(UserManagementPluginCommonConstants.ACTION_ON_USER.getKey(), StringUtils.defaultIfBlank(actionOnUser, "none"));
    }

    public String getRefreshInterval() {
        // Blank falls back to "daily".
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get(UserManagementPluginCommonConstants.REFRESH_INTERVAL.getKey()), "daily");
    }

    public void setRefreshInterval(String refreshInterval) {
        // Blank stores "daily", so the key never holds empty text after a set.
        this.pluginSettings.put(UserManagementPluginCommonConstants.REFRESH_INTERVAL.getKey(), StringUtils.defaultIfBlank(refreshInterval, "daily"));
    }

    public int getCustomRefreshInterval() {
        // Anything but plain digits, including unset, reads as 1.
        String customRefreshInterval = (String) this.pluginSettings.get(UserManagementPluginCommonConstants.CUSTOM_REFRESH_INTERVAL.getKey());
        if (NumberUtils.isDigits(customRefreshInterval)) {
            return NumberUtils.createInteger(customRefreshInterval);
        }
        return 1;
    }

    public void setCustomRefreshInterval(String customRefreshInterval) {
        // Trims, and turns null into empty text, which the getter reads as 1. A value of " 5 " is
        // stored as "5".
        this.pluginSettings.put(UserManagementPluginCommonConstants.CUSTOM_REFRESH_INTERVAL.getKey(), StringUtils.trimToEmpty(customRefreshInterval));
    }

    public String getCustomRefreshIntervalUnit() {
        // Blank falls back to "days".
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get(UserManagementPluginCommonConstants.CUSTOM_REFRESH_INTERVAL_UNIT.getKey()), "days");
    }

    public void setCustomRefreshIntervalUnit(String customRefreshIntervalUnit) {
        this.pluginSettings.put(UserManagementPluginCommonConstants.CUSTOM_REFRESH_INTERVAL_UNIT.getKey(), StringUtils.defaultIfBlank(customRefreshIntervalUnit, "days"));
    }

    public Boolean getEnableRegexForGroups() {
        // Blank falls back to "false".
        String enableRegexForGroups = StringUtils.defaultIfBlank((String) this.pluginSettings.get(UserManagementPluginCommonConstants.ENABLE_REGEX_FOR_GROUPS.getKey()), "false");
        return BooleanUtils.toBoolean(enableRegexForGroups);
    }

    public void setEnableRegexForGroups(Boolean enableRegexForGroups) {
        this.pluginSettings.put(UserManagementPluginCommonConstants.ENABLE_REGEX_FOR_GROUPS.getKey(), BooleanUtils.toString(enableRegexForGroups, "true", "false", "false"));
    }

    public String getRegexPattenForGroups() {
        // Returned as uncompiled text. Only null maps to empty; the pattern is not checked here.
        String regexPattenForGroups = (String) this.pluginSettings.get(UserManagementPluginCommonConstants.REGEX_PATTERN_FOR_GROUPS.getKey());
        return regexPattenForGroups == null ? "" : regexPattenForGroups;
    }

    public void setRegexPattenForGroups(String regexPattenForGroups) {
        this.pluginSettings.put(UserManagementPluginCommonConstants.REGEX_PATTERN_FOR_GROUPS.getKey(), regexPattenForGroups == null ? "" : regexPattenForGroups);
    }

    /**
     * Run times are stored as epoch milliseconds; unset reads as null, and a null argument
     * removes the value.
     */
    private Date getTime(UserManagementPluginCommonConstants key) {
        String time = (String) this.pluginSettings.get(key.getKey());
        // isDigits rejects null, blank and a leading minus, so only a non-negative count reads
        // back, and "0" gives the start of the epoch. A run of more than nineteen digits passes
        // isDigits and makes parseLong throw NumberFormatException.
        return NumberUtils.isDigits(time) ? new Date(Long.parseLong(time)) : null;
    }

    private void setTime(UserManagementPluginCommonConstants key, Date time) {
        // getTime() gives milliseconds since the epoch in UTC, so these values do not depend on
        // the time zone, unlike the dd-MM-yyyy scheduler dates above.
        this.pluginSettings.put(key.getKey(), time != null ? String.valueOf(time.getTime()) : null);
    }

    public Date getLastSchedulerRunTime() {
        // Unset reads as null through getTime.
        return getTime(UserManagementPluginCommonConstants.LAST_SCHEDULER_RUN_TIME);
    }

    public void setLastSchedulerRunTime(Date lastSchedulerRunTime) {
        setTime(UserManagementPluginCommonConstants.LAST_SCHEDULER_RUN_TIME, lastSchedulerRunTime);
    }

    public Date getNextScheduledRunTime() {
        // A key separate from the audit-log job's next run time that setNextSchedulerRunTime
        // writes.
        return getTime(UserManagementPluginCommonConstants.NEXT_SCHEDULED_RUN_TIME);
    }

    public void setNextScheduledRunTime(Date nextScheduledRunTime) {
        setTime(UserManagementPluginCommonConstants.NEXT_SCHEDULED_RUN_TIME, nextScheduledRunTime);
    }

    /**
     * The audit-log prune job's own run times and settings.
     */
    public Date getLastRunTime() {
        // Read from the audit-log key, separate from getLastSchedulerRunTime.
        return getTime(UserManagementPluginCommonConstants.AUDIT_LOG_LAST_RUN_TIME);
    }

    public void setLastRunTime(Date lastRunTime) {
        setTime(UserManagementPluginCommonConstants.AUDIT_LOG_LAST_RUN_TIME, lastRunTime);
    }

    public void setNextSchedulerRunTime(Date nextSchedulerRunTime) {
        // Writes the audit-log job's next run time, under a different key from
        // setNextScheduledRunTime.
        setTime(UserManagementPluginCommonConstants.AUDIT_LOG_NEXT_RUN_TIME, nextSchedulerRunTime);
    }

    /**
     * "daily" or "custom" (every getAutoDeleteLogsAfterDays days).
     */
    public String getSchedulerType() {
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get(UserManagementPluginCommonConstants.AUDIT_LOG_SCHEDULER_TYPE.getKey()), "daily");
    }

    /**
     * The most audit entries a prune keeps; 0, the default, keeps every entry young enough.
     */
    public Integer getNumberOfEntriesToRetain() {
        String numberOfEntriesToRetain = (String) this.pluginSettings.get(UserManagementPluginCommonConstants.AUDIT_LOG_ENTRIES_TO_RETAIN.getKey());
        // isDigits rejects null, blank and negative text, so those all read as 0.
        if (NumberUtils.isDigits(numberOfEntriesToRetain)) {
            return NumberUtils.createInteger(numberOfEntriesToRetain);
        }
        return 0;
    }

    /**
     * Counters of the operations done under a trial license. Missing or non-numeric reads as 0.
     */
    private int getCount(UserManagementPluginCommonConstants key) {
        // toInt returns 0 on null or on any text parseInt rejects, including a number beyond int
        // range. A stored "-3" still reads as -3.
        return NumberUtils.toInt((String) this.pluginSettings.get(key.getKey()), 0);
    }

    private void setCount(UserManagementPluginCommonConstants key, int count) {
        // Stored as decimal text. No lower or upper bound is applied.
        this.pluginSettings.put(key.getKey(), String.valueOf(count));
    }

    public int getUserActivatedCount() {
        // Each counter pair reads and writes its own key through getCount and setCount, so unset
        // counters start at 0.
        return getCount(UserManagementPluginCommonConstants.USER_ACTIVATED_COUNT);
    }

    public void setUserActivatedCount(int userActivatedCount) {
        setCount(UserManagementPluginCommonConstants.USER_ACTIVATED_COUNT, userActivatedCount);
    }

    public int getUserDeactivatedCount() {
        return getCount(UserManagementPluginCommonConstants.USER_DEACTIVATED_COUNT);
    }

    public void setUserDeactivatedCount(int userDeactivatedCount) {
        setCount(UserManagementPluginCommonConstants.USER_DEACTIVATED_COUNT, userDeactivatedCount);
    }

    public int getUserDeletedCount() {
        return getCount(UserManagementPluginCommonConstants.USER_DELETED_COUNT);
    }

    public void setUserDeletedCount(int userDeletedCount) {
        setCount(UserManagementPluginCommonConstants.USER_DELETED_COUNT, userDeletedCount);
    }

    public int getUserImportedCount() {
        return getCount(UserManagementPluginCommonConstants.USER_IMPORTED_COUNT);
    }

    public void setUserImportedCount(int userImportedCount) {
        setCount(UserManagementPluginCommonConstants.USER_IMPORTED_COUNT, userImportedCount);
    }

    public int getUsersAddedToGroupCount() {
        return getCount(UserManagementPluginCommonConstants.USERS_ADDED_TO_GROUP_COUNT);
    }

    public void setUsersAddedToGroupCount(int usersAddedToGroupCount) {
        setCount(UserManagementPluginCommonConstants.USERS_ADDED_TO_GROUP_COUNT, usersAddedToGroupCount);
    }

    public int getUsersRemovedFromGroupCount() {
        return getCount(UserManagementPluginCommonConstants.USERS_REMOVED_FROM_GROUP_COUNT);
    }

    public void setUsersRemovedFromGroupCount(int usersRemovedFromGroupCount) {
        setCount(UserManagementPluginCommonConstants.USERS_REMOVED_FROM_GROUP_COUNT, usersRemovedFromGroupCount);
    }

    public int getCreatedGroupsCount() {
        return getCount(UserManagementPluginCommonConstants.CREATED_GROUPS_COUNT);
    }

    public void setCreatedGroupsCount(int createdGroupsCount) {
        setCount(UserManagementPluginCommonConstants.CREATED_GROUPS_COUNT, createdGroupsCount);
    }

    public int getDeletedGroupsCount() {
        return getCount(UserManagementPluginCommonConstants.DELETED_GROUPS_COUNT);
    }

    public void setDeletedGroupsCount(int deletedGroupsCount) {
        setCount(UserManagementPluginCommonConstants.DELETED_GROUPS_COUNT, deletedGroupsCount);
    }

    /*
     * The Crowd license state. Nothing in the program writes these keys, so with nothing stored
     * the customer is unregistered, the license unverified and expired, and every check refuses.
     */

    /**
     * "TRIAL" for a trial license; "" when unset.
     */
    public String getLicenseType() {
        String licenseType = (String) this.pluginSettings.get(UserManagementPluginCommonConstants.LICENSE_TYPE.getKey());
        return licenseType == null ? "" : licenseType;
    }

    public boolean isTrialLicense() {
        // Case-insensitive, so "trial" and "Trial" also count.
        return StringUtils.equalsIgnoreCase(getLicenseType(), "TRIAL");
    }

    public boolean isCustomerRegistered() {
        // Returns a primitive false when unset. Yes, on and the other words toBoolean accepts
        // count as true.
        return BooleanUtils.toBoolean((String) this.pluginSettings.get(UserManagementPluginCommonConstants.CUSTOMER_REGISTERED.getKey()));
    }

    public Boolean getLicenseVerified() {
        // toBoolean returns a primitive, so this Boolean is never null, and isLicenseValid can
        // unbox it without a check.
        return BooleanUtils.toBoolean((String) this.pluginSettings.get(UserManagementPluginCommonConstants.LICENSE_VERIFIED.getKey()));
    }

    /**
     * The expiry as "yyyy-MM-dd HH:mm:ss.SSS"; "" when unset.
     */
    public String getLicenseExpireDate() {
        String licenseExpireDate = (String) this.pluginSettings.get(UserManagementPluginCommonConstants.LICENSE_EXPIRY_DATE.getKey());
        return licenseExpireDate == null ? "" : licenseExpireDate;
    }

    /**
     * Expired when the expiry date is past, missing or unreadable.
     */
    public boolean isLicenseExpired() {
        try {
            // The pattern requires milliseconds, so text without the .SSS part throws
            // ParseException and counts as expired. Because before(new Date()) is strict, an
            // expiry equal to now still counts as not expired.
            Date expiryDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(getLicenseExpireDate());
            return expiryDate.before(new Date());
        } catch (ParseException e) {
            LOGGER.debug("No readable license expiry date: " + getLicenseExpireDate());
            return true;
        }
    }

    /**
     * The licensed user tier: a number or "UNLIMITED"; "0" when unset.
     */
    public String getLicencedUsers() {
        return (String) StringUtils.defaultIfBlank((String) this.pluginSettings.get(UserManagementPluginCommonConstants.LICENSED_USERS.getKey()), "0");
    }

    /**
     * The number of users the license counts; 0 when unset.
     */
    public int getCrowdUserTier() {
        return NumberUtils.toInt((String) this.pluginSettings.get(UserManagementPluginCommonConstants.CROWD_USER_TIER.getKey()), 0);
    }

    /**
     * More users counted than the licensed tier holds; an "UNLIMITED" tier is never exceeded.
     */
    public boolean isNoOfUserExceed() {
        String licencedUsers = getLicencedUsers();
        // The test ignores case, so "unlimited" is also never exceeded.
        if (StringUtils.equalsIgnoreCase(licencedUsers, "UNLIMITED")) {
            return false;
        }
        // Example: licensed "500" with a tier of 501 is exceeded, and a tier of 500 is not. A
        // licensed value that is not a number and is not UNLIMITED reads as 0, so any positive
        // tier exceeds it.
        return getCrowdUserTier() > NumberUtils.toInt(licencedUsers, 0);
    }

    /**
     * A registered customer with a verified license that has not expired: a trial, or a paid
     * license whose user tier is not exceeded.
     */
    public boolean isLicenseValid() {
        // Example: registered and verified, type "PAID", licensed "100", tier 80 and a future
        // expiry pass the second branch; the same with tier 120 fails it. A trial skips the tier
        // test entirely.
        if (isCustomerRegistered() && getLicenseVerified()) {
            if (isTrialLicense() && !isLicenseExpired()) {
                return true;
            } else if (!isTrialLicense() && !isNoOfUserExceed() && !isLicenseExpired()) {
                return true;
            }
            LOGGER.debug("Invalid License");
            return false;
        }
        LOGGER.debug("Not registered");
        return false;
    }

    /**
     * The license check of the Crowd pages and jobs (jakarta). On refusal a page's response, when
     * given and not yet committed, gets status 403; what else the page answers is its own.
     */
    public boolean checkLicenseValidation(HttpServletResponse response) {
        if (isLicenseValid()) {
            return true;
        }
        LOGGER.debug("Crowd license check refused");
        // Once the response is committed, setStatus no longer reaches the client, so it is
        // skipped. A null response gets only the false result.
        if (response != null && !response.isCommitted()) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        }
        return false;
    }
}
