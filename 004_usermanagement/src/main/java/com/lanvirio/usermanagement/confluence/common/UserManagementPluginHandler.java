/*
 * Holds one UserManagementPluginSettings object and works only through it. The two save overloads
 * copy form values into it, and the audit-log methods append to and prune its list of audit
 * entries. storeAuditLogs turns each event into a CommonAuditLogDetails, stamps it with a "dd MMM
 * yyyy HH:mm:ss z" date and appends its Gson JSON to the end of the list, so the list runs oldest
 * first. autoDeleteAuditLogs parses those same strings and that same date pattern back, so the two
 * must stay in step. The WebSudoManager is static, so every construction replaces the one instance
 * that all handlers share.
 */
package com.lanvirio.usermanagement.confluence.common;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a Confluence component by the Atlassian spring scanner, which supplies the
 * settings through the constructor.
 */
@ConfluenceComponent
public class UserManagementPluginHandler {

    private static Logger LOGGER = LoggerFactory.getLogger(com.lanvirio.usermanagement.confluence.common.UserManagementPluginHandler.class);

    /**
     * Lombok generates getSettings and setSettings. Replacing the object through setSettings
     * changes what every method below reads and writes.
     */
    @Getter
    @Setter
    private UserManagementPluginSettings settings;
    /**
     * Static and assigned only in the constructor, so it holds whatever the most recent
     * construction looked up.
     */
    private static WebSudoManager webSudoManager;


    public UserManagementPluginHandler(UserManagementPluginSettings settings) {
        this.settings = settings;
        // Looked up through SAL's ComponentLocator rather than injected like the settings.
        webSudoManager = ComponentLocator.getComponent(WebSudoManager.class);
    }


    /**
     * Copies each argument into settings through its setter, one after another, and returns
     * nothing. Any exception is logged and swallowed, so the caller gets no signal. Setters called
     * before a failure stay applied, and those after it are skipped.
     */
    public void saveUserManagementSettings(long days, boolean autodeactivatecheck, boolean enableAutoRemoveFromGroup,
                                           ArrayList<String> autoRemoveGroupsList, boolean neverloggedinusers,
                                           long numberOfDaysAfterUserCreation, long scheduler_days,
                                           Boolean enableExcludeGroups, ArrayList<String> excludeGroupsList,
                                           long customSchedulerTimeHour, long customSchedulerTimeMinute,
                                           Boolean previousSchedulerFlag, boolean onlyLoggedinOnce,
                                           long onlyLoggedinOnceCheckDays, Boolean mailNotification,
                                           String mailPeriod, String mailsubject, String mailtext, String mailServer,
                                           String usernameSuffix, Boolean autodeletecheck,
                                           Boolean sendMailToNeverLoggedInUsers, String mailServerForNeverLoggedIn,
                                           String mailPeriodForNeverLoggedInUsers, String mailSubForNeverLoggedInUsers,
                                           String mailTextForNeverLoggedInUsers, Boolean enableDirectoryFilter,
                                           ArrayList<String> directoryFilterList, Boolean enableCrowdROUser,
                                           Boolean enableLicenseLimitAlert, String userLicenseLimit,
                                           ArrayList<String> selectedAdminUserList, String mailServerForLicenseAlert,
                                           boolean enableAutoAddGroupToUser, ArrayList<String> autoAddGroupsList) {
        try {
            settings.setNumberOfDays(days);
            // Debug only; the value is logged before it is stored on the next line.
            LOGGER.debug("daysAfterUserCreation = " +numberOfDaysAfterUserCreation);
            settings.setNumberofDaysAfterUserCreation(numberOfDaysAfterUserCreation);
            settings.setExcludeGroups(excludeGroupsList);
            settings.setEnableExcludeGroups(enableExcludeGroups);
            settings.setScheduler_days(scheduler_days);
            settings.setAutoDeActivateUsers(autodeactivatecheck);
            settings.setAutoDeleteUsers(autodeletecheck);
            settings.setEnableAutoRemoveFromGroup(enableAutoRemoveFromGroup);
            settings.setEnableAutoAddGroupToUser(enableAutoAddGroupToUser);
            settings.setAutoRemoveGroups(autoRemoveGroupsList);
            settings.setAutoAddGroups(autoAddGroupsList);
            settings.setMailNotification(mailNotification);
            settings.setMailServer(mailServer);
            settings.setMailPeriod(mailPeriod);
            settings.setSubText(mailsubject);
            settings.setMailText(mailtext);
            settings.setAutoDeactivateNeverLoggedInUser(neverloggedinusers);
            settings.setCustomSchedulerTimeHour(customSchedulerTimeHour);
            settings.setCustomSchedulerTimeMinute(customSchedulerTimeMinute);
            settings.setPreviousSchedulerFlag(previousSchedulerFlag);
            settings.setOnlyLoggedinOnce(onlyLoggedinOnce);
            settings.setOnlyLoggedinOnceCheckDays(onlyLoggedinOnceCheckDays);
            settings.setMailNotification(mailNotification);
            settings.setSubText(mailsubject);
            settings.setMailText(mailtext);
            settings.setUsernameSuffix(usernameSuffix);
            settings.setSendMailToNeverLoggedInUsers(sendMailToNeverLoggedInUsers);
            settings.setMailServerForNeverLoggedIn(mailServerForNeverLoggedIn);
            settings.setMailPeriodForNeverLoggedInUsers(mailPeriodForNeverLoggedInUsers);
            settings.setMailSubForNeverLoggedInUsers(mailSubForNeverLoggedInUsers);
            settings.setMailTextForNeverLoggedInUsers(mailTextForNeverLoggedInUsers);
            settings.setEnableDirectoryFilter(enableDirectoryFilter);
            settings.setDirectoryFilterList(directoryFilterList);
            settings.setEnableCrowdROUser(enableCrowdROUser);
            settings.setEnableLicenseLimitAlert(enableLicenseLimitAlert);
            settings.setUserLicenseLimit(userLicenseLimit);
            settings.setSelectedAdminUserList(selectedAdminUserList);
            settings.setMailServerForLicenseAlert(mailServerForLicenseAlert);

        } catch (Exception e) {
            // Logged at error level with its stack trace and not rethrown.
            LOGGER.error("An error occurred while scheduling job.", e);
        }
    }


    /**
     * The save of the Crowd deactivation page, in the same manner: each argument is
     * copied into settings in turn, and an exception is logged and swallowed. The exclude groups
     * and the groups to remove go to the lists getExcludeGroups and getAutoRemoveGroups hold.
     */
    public void saveUserManagementSettings(long days, long daysForNeverLoggedUsers, long doNotDeactivatePeriod,
                                           long mailPeriod, boolean neverloggedinusers, boolean mailNotification,
                                           String mailtext, String mailsubject, List<String> excludeUsersList,
                                           List<String> excludeGroupsList, List<String> groupsToRemoveList,
                                           String actionOnUser, String refreshInterval, String customRefreshInterval,
                                           String customRefreshIntervalUnit, boolean enableRegexForGroups,
                                           String regexPatternForGroups) {
        try {
            settings.setNumberOfDays(days);
            settings.setNumberofDaysAfterUserCreation(daysForNeverLoggedUsers);
            settings.setDoNotDeactivatePeriod(doNotDeactivatePeriod);
            // The setter takes a String, so the number is converted, e.g. 7 becomes "7".
            settings.setMailPeriod(String.valueOf(mailPeriod));
            settings.setAutoDeactivateNeverLoggedInUser(neverloggedinusers);
            settings.setMailNotification(mailNotification);
            settings.setMailText(mailtext);
            settings.setSubText(mailsubject);
            settings.setExcludeUsersList(excludeUsersList);
            // The setters take ArrayList while these parameters are List, hence the copies. A null
            // list throws a NullPointerException here, which the catch logs after the earlier
            // setters have already run.
            settings.setExcludeGroups(new ArrayList<>(excludeGroupsList));
            settings.setAutoRemoveGroups(new ArrayList<>(groupsToRemoveList));
            settings.setActionOnUser(actionOnUser);
            settings.setRefreshInterval(refreshInterval);
            settings.setCustomRefreshInterval(customRefreshInterval);
            settings.setCustomRefreshIntervalUnit(customRefreshIntervalUnit);
            settings.setEnableRegexForGroups(enableRegexForGroups);
            settings.setRegexPattenForGroups(regexPatternForGroups);
        } catch (Exception e) {
            LOGGER.error("An error occurred while saving the settings.", e);
        }
    }

    /**
     * Deserializes every JSON entry into CommonAuditLogDetails and computes a cutoff of now minus
     * the given days. It keeps, in the original order, only the entries whose parsed date is at or
     * after that cutoff, and serializes them again. A date that does not match the pattern throws
     * ParseException, and a null day count throws NullPointerException. An empty input gives an
     * empty list.
     */
    public List<String> autoDeleteAuditLogs(List<String> auditLogsList, Integer daysForAutoDeleteLogs)
            throws ParseException {
        LOGGER.debug("initiating Auto Delete Audit Logs");
        List<CommonAuditLogDetails> listOfAuditLogsObjects = new ArrayList<>();
        List<String> updatedListAfterRemoval = new ArrayList<>();
        Gson gson = new Gson();

        for (int counter = 0; counter < auditLogsList.size(); counter++) {
            CommonAuditLogDetails backToObject = gson.fromJson(auditLogsList.get(counter), CommonAuditLogDetails.class);
            listOfAuditLogsObjects.add(backToObject);
        }

        // The current time is read once, so every entry is compared against the same cutoff.
        Calendar calendar = Calendar.getInstance();
        long timeMilliSecs = calendar.getTimeInMillis();
        for (int counter = 0; counter < listOfAuditLogsObjects.size(); counter++) {
            // The Integer goes through its string form back to a number. A negative value moves
            // the cutoff into the future, so no entry dated now or earlier is kept.
            long daysForAutoDeleteLogsInLong = NumberUtils.createInteger(daysForAutoDeleteLogs.toString()).intValue();
            // For 7 days this is 7 * 86,400,000 = 604,800,000 ms subtracted from the current time.
            long givenDaysInMilliSecs = daysForAutoDeleteLogsInLong * UserManagementPluginCommonConstants.ONE_DAY_TIME_IN_MILLISECOND;
            long timeInPast = timeMilliSecs - givenDaysInMilliSecs;
            Date dateBeforeInterval = new Date(timeInPast);

            // Uses the same pattern and the default locale that storeAuditLogs formats with. A
            // month abbreviation written under another default locale may fail to parse here.
            Date StringToDateForDatabaseEntry = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z").
                    parse(listOfAuditLogsObjects.get(counter).getDateAndTime());

            //Keep only the audit log entries recorded within the given number of days
            int isEntryAfterInterval = StringToDateForDatabaseEntry.compareTo(dateBeforeInterval);
            // compareTo is 0 when an entry is exactly at the cutoff, and such entries are kept.
            if (isEntryAfterInterval >= 0) {
                // The kept entry is written again from the parsed object, not copied from the
                // input string.
                updatedListAfterRemoval.add(gson.toJson(listOfAuditLogsObjects.get(counter)));
            }
        }
        return updatedListAfterRemoval;
    }

    /**
     * The prune of the Crowd audit-log job: the entries of the given days as above, then, when
     * numberOfEntriesToRetain is above 0, only that many of the newest (entries are stored oldest
     * first).
     */
    public List<String> autoDeleteAuditLogs(List<String> auditLogsList, Integer daysForAutoDeleteLogs,
                                            Integer numberOfEntriesToRetain) throws ParseException {
        List<String> updatedListAfterRemoval = autoDeleteAuditLogs(auditLogsList, daysForAutoDeleteLogs);
        // A null or non-positive count turns off the cap. With 10 entries and a count of 3,
        // subList(7, 10) keeps the last three, which are the newest because entries are appended
        // oldest first.
        if (numberOfEntriesToRetain != null && numberOfEntriesToRetain > 0 && updatedListAfterRemoval.size() > numberOfEntriesToRetain) {
            // Copied into a new ArrayList so the result does not stay a view of the list returned
            // above.
            return new ArrayList<>(updatedListAfterRemoval.subList(updatedListAfterRemoval.size() - numberOfEntriesToRetain, updatedListAfterRemoval.size()));
        }
        return updatedListAfterRemoval;
    }

    /**
     * Synchronized on this handler, so two calls on the same instance do not interleave the read,
     * append and write of the audit list. A null Status fails on the next line, outside the try,
     * with a plain NullPointerException. Other null arguments fail inside the try and come out
     * wrapped in a RuntimeException.
     */
    public synchronized void storeAuditLogs(String username, String ip, String action, String description, String Status) {
        LOGGER.debug("Storing audit logs for the following records:");
        LOGGER.debug("ip : " + ip + " action : " + action + " desc : " + description + " status : " + Status + " trip value : " + Status.trim());

        try {
            //Instance of common audit log details with all user audit details
            CommonAuditLogDetails commonAuditLogDetails = new CommonAuditLogDetails();
            commonAuditLogDetails.setUsername(username.trim());
            commonAuditLogDetails.setAction(action.trim());
            commonAuditLogDetails.setDescription(description.trim());
            commonAuditLogDetails.setIpAddress(ip.trim());
            commonAuditLogDetails.setStatus(Status.trim());

            //Now get the current date and time
            Calendar calendar = Calendar.getInstance();
            long timeMilliSecs = calendar.getTimeInMillis();
            Date newdate = new Date(timeMilliSecs);
            SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z");
            // The timestamp is formatted in the default time zone, in the form autoDeleteAuditLogs
            // parses back.
            commonAuditLogDetails.setDateAndTime(formatter.format(newdate));
            LOGGER.debug("Audit log for admin : " + commonAuditLogDetails);

            // The new entry goes at the end and the whole list is written back through
            // setAuditLogs. That is what keeps the list ordered oldest first, which the
            // retain-count overload relies on.
            List<String> updateAuditList = settings.getAuditLogs();
            Gson gson = new Gson();
            String jsonString = gson.toJson(commonAuditLogDetails);
            updateAuditList.add(jsonString);
            settings.setAuditLogs(updateAuditList);
        } catch (Exception e) {
            LOGGER.error("Error : " + e);
            // Unlike the save methods, a failure here is logged and then rethrown wrapped in a
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * When SAL's willExecuteWebSudoRequest throws because the request lacks a web sudo session,
     * the catch calls enforceWebSudoProtection to answer through the response. A failure there is
     * logged only at debug, and nothing tells the caller which path was taken.
     */
    public void enforceWebsudoProtection(HttpServletRequest request, HttpServletResponse response) {
        try {
            webSudoManager.willExecuteWebSudoRequest(request);
        } catch (Exception e) {
            LOGGER.debug("Enforcing Websudo Protection");
            try {
                webSudoManager.enforceWebSudoProtection(request, response);
            } catch (Exception t) {
                LOGGER.debug("Error in Enforcing Websudo Protection");
            }
        }
    }

}
