/*
 * Copies form values into a UserManagementPluginSettings object, records audit events as JSON
 * strings in that object's audit log list, trims that list by age, and enforces web sudo on admin
 * requests. storeAuditLogs writes each timestamp with the pattern "dd MMM yyyy HH:mm:ss z", and
 * autoDeleteAuditLogs parses it back with the same pattern, so the two must stay in step. The
 * WebSudoManager is static and is set by every constructor call, so enforceWebsudoProtection needs
 * at least one handler to have been built first.
 */
package com.lanvirio.usermanagement.common;

import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.google.gson.Gson;
import com.lanvirio.usermanagement.confluence.common.CommonAuditLogDetails;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserManagementPluginHandler {
    private static Log LOGGER = LogFactory.getLog(UserManagementPluginHandler.class);

    private UserManagementPluginSettings settings;

    /**
     * Shared by all instances and replaced on each construction; it stays null until the first
     * constructor runs.
     */
    private static WebSudoManager webSudoManager;


    /**
     * Looks up WebSudoManager through SAL's ComponentLocator each time a handler is built.
     */
    public UserManagementPluginHandler(UserManagementPluginSettings settings) {

        this.settings = settings;
        webSudoManager = ComponentLocator.getComponent(WebSudoManager.class);
    }
    /**
     * Passes each argument straight to its matching settings setter with no checks, so boxed
     * Boolean arguments reach the settings unchanged, even when null.
     */
    public void saveUserManagementSettings(long days, boolean autodeactivatecheck, boolean enableAutoRemoveFromGroup, ArrayList<String> autoRemoveGroupsList, boolean neverloggedinusers, long numberOfDaysAfterUserCreation, long scheduler_days, Boolean enableExcludeGroups, ArrayList<String> excludeGroupsList, long customSchedulerTimeHour, long customSchedulerTimeMinute, Boolean previousSchedulerFlag, boolean onlyLoggedinOnce, long onlyLoggedinOnceCheckDays, Boolean mailNotification, String mailPeriod, String mailsubject, String mailtext, String mailServer, String usernameSuffix, Boolean autodeletecheck, Boolean sendMailToNeverLoggedInUsers,String mailServerForNeverLoggedIn,String mailPeriodForNeverLoggedInUsers,String mailSubForNeverLoggedInUsers,String mailTextForNeverLoggedInUsers) {

        try {
            settings.setNumberOfDays(days);
            LOGGER.debug("daysAfterUserCreation = "+numberOfDaysAfterUserCreation);

            settings.setNumberofDaysAfterUserCreation(numberOfDaysAfterUserCreation);
            settings.setExcludeGroups(excludeGroupsList);
            settings.setEnableExcludeGroups(enableExcludeGroups);
            settings.setScheduler_days(scheduler_days);
            settings.setAutoDeActivateUsers(autodeactivatecheck);
            settings.setAutoDeleteUsers(autodeletecheck);
            settings.setEnableAutoRemoveFromGroup(enableAutoRemoveFromGroup);
            settings.setAutoRemoveGroups(autoRemoveGroupsList);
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

        } catch (Exception e) {
            LOGGER.error("An error occurred while scheduling job.", e);
        }
    }

    /**
     * Returns a new list with only the entries dated at or after now minus the given days. The
     * input list is left as it is. A null day count causes a NullPointerException, and a date that
     * does not match the pattern throws ParseException.
     */
    public List<String> autoDeleteAuditLogs(List<String> auditLogsList,Integer daysForAutoDeleteLogs) throws ParseException{
        LOGGER.debug("initiating Auto Delete Audit Logs");
        List<CommonAuditLogDetails> listOfAuditLogsObjects = new ArrayList<>();
        List<String> updatedListAfterRemoval = new ArrayList<>();
        Gson gson = new Gson();
        // All JSON strings are decoded first, so a malformed entry fails before any filtering
        // takes place.
        for (int counter = 0; counter < auditLogsList.size(); counter++) {
            CommonAuditLogDetails backToObject = gson.fromJson(auditLogsList.get(counter), CommonAuditLogDetails.class);
            listOfAuditLogsObjects.add(backToObject);
        }
        // "Now" is read once, so every entry is compared against the same cutoff.
        Calendar calendar = Calendar.getInstance();
        long timeMilliSecs = calendar.getTimeInMillis();
        for (int counter = 0; counter<listOfAuditLogsObjects.size(); counter++)
        {
            // Example: 7 days gives a cutoff of now − 604,800,000 ms. An entry 8 days old is
            // dropped, and an entry 6 days old is kept.
            long daysForAutoDeleteLogsInLong = NumberUtils.createInteger(daysForAutoDeleteLogs.toString()).intValue();
            long givenDaysInMilliSecs = daysForAutoDeleteLogsInLong * UserManagementPluginCommonConstants.ONE_DAY_TIME_IN_MILLISECOND;
            long timeInPast = timeMilliSecs - (givenDaysInMilliSecs);
            final Date dateBeforeInterval = new Date(timeInPast);
            // Parsing uses the default locale, the same as storeAuditLogs, so month names and zone
            // text match only when both run with the same defaults.
            Date StringToDateForDatabaseEntry = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z").parse(listOfAuditLogsObjects.get(counter).getDateAndTime());
            int isEntryAfterInterval = StringToDateForDatabaseEntry.compareTo(dateBeforeInterval);
            // compareTo is zero for an entry exactly at the cutoff, so that entry is kept.
            if (isEntryAfterInterval>=0) {
                updatedListAfterRemoval.add(gson.toJson(listOfAuditLogsObjects.get(counter)));
            }
           }

        return updatedListAfterRemoval;
    }
    /**
     * Synchronized on this handler, so two callers using one instance cannot overwrite each
     * other's appended entry.
     */
    public synchronized void storeAuditLogs(String username, String ip, String action, String description, String Status) {
        LOGGER.debug("Storing audit logs for the following records:");
        // A null Status throws a NullPointerException here, before the try block, so it escapes
        // without being wrapped; other null arguments fail inside the try block instead.
        LOGGER.debug("ip : " + ip + " action : " + action + " desc : " + description + " status : " + Status + " trip value : "+Status.trim());
        try {
            CommonAuditLogDetails commonAuditLogDetails = new CommonAuditLogDetails();
            commonAuditLogDetails.setUsername(username.trim());
            commonAuditLogDetails.setAction(action.trim());
            commonAuditLogDetails.setDescription(description.trim());
            commonAuditLogDetails.setIpAddress(ip.trim());
            commonAuditLogDetails.setStatus(Status.trim());
            // The timestamp uses the default time zone, and "z" adds the zone abbreviation that
            // autoDeleteAuditLogs reads back.
            Calendar calendar = Calendar.getInstance();
            long timeMilliSecs = calendar.getTimeInMillis();
            Date newdate = new Date(timeMilliSecs);
            SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z");
            commonAuditLogDetails.setDateAndTime(formatter.format(newdate));
            LOGGER.debug("Audit log for admin : " + commonAuditLogDetails);
            // The full list is read, one entry is appended, and the whole list is written back, so
            // the log grows by one entry per call until autoDeleteAuditLogs trims it.
            List<String> updateAuditList = settings.getAuditLogs();
            Gson gson = new Gson();
            String jsonString = gson.toJson(commonAuditLogDetails);
            updateAuditList.add(jsonString);
            settings.setAuditLogs(updateAuditList);


        } catch (Exception e) {
            LOGGER.error("Error : " + e);
            throw new RuntimeException(e);
        }
    }

    /**
     * SAL throws WebSudoSessionException when the request has no web sudo session. Only then is
     * protection enforced, and an error during enforcement is only logged at debug, so the caller
     * cannot tell whether it worked.
     */
    public void enforceWebsudoProtection(HttpServletRequest request, HttpServletResponse response) {

        try {
            webSudoManager.willExecuteWebSudoRequest(request);


        } catch(WebSudoSessionException e) {
            LOGGER.debug("Enforcing Websudo Protection");
            try {
                webSudoManager.enforceWebSudoProtection(request, response);
            } catch (Exception t) {
                LOGGER.debug("Error in Enforcing Websudo Protection");
            }
        }
    }

    public UserManagementPluginSettings getSettings() {
        return settings;
    }

    /**
     * Replaces the object that every later save or audit call writes to.
     */
    public void setSettings(UserManagementPluginSettings settings) {
        this.settings = settings;
    }
}
