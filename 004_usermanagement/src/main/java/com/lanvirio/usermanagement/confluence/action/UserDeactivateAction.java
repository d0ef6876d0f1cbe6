/*
 * Handles a Confluence settings form whose values are stored in the plugin settings and drive a
 * scheduled job. execute reads the submitted parameters into the fields through
 * fetchDetailsFromRequest, lists the SMTP servers, checks the license and picks a default alert
 * recipient. Then, by which submit flag the request carries, it either writes the group options
 * straight into the settings object or validates the second form with doValidate, saves it through
 * the plugin handler and schedules or unschedules the job. Both paths end in initalization, which
 * reloads the displayed fields from the stored settings. doValidate reads the request again and
 * returns TRUE when it recorded an error.
 */
package com.lanvirio.usermanagement.confluence.action;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.UserChecker;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.xwork.SimpleXsrfTokenGenerator;
import com.atlassian.xwork.XsrfTokenGenerator;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginHandler;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;
import com.lanvirio.usermanagement.confluence.scheduler.UserDeactivaterScheduler;
import com.lanvirio.usermanagement.confluence.utility.ConfluenceUserManagementUtility;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserDeactivateAction extends ConfluenceActionSupport {
    private static Logger LOGGER = LoggerFactory.getLogger(UserDeactivateAction.class);
    /**
     * One of three flags whose true value makes execute schedule the job; together with a mail
     * option it also triggers the mail-server check in doValidate.
     */
    @Getter
	@Setter
	private Boolean autodeactivatecheck;
	@Getter
	@Setter
	private String usernameSuffix;
	
    @Getter
	@Setter
	private UserManagementPluginHandler userManagementPluginHandler;
    @Getter
	@Setter
	private UserManagementPluginSettings settings;
    @Getter
	@Setter
	private UserDeactivaterScheduler userDeactivaterScheduler;
    @Getter
	private final MailServerManager mailServerManager;
    @Getter
	private final ConfluenceUserManagementUtility userManagementUtility;
    @Getter
	@Setter
	private Boolean enableAutoRemoveFromGroup;
    @Getter
	@Setter
	private Boolean enableAutoAddGroupToUser;
    /**
     * Inactivity threshold in days. A value of 0, from a missing or "0" parameter, is replaced by
     * the stored value in doValidate before the check that it is at least 1.
     */
    @Getter
	@Setter
	private long limitDays;
    @Getter
	@Setter
	private String contextPath;
    @Getter
	@Setter
	private Boolean mailNotification;
    /**
     * Names of the configured SMTP servers. execute appends to this list, which starts empty when
     * the action is built.
     */
    private @Getter
    @Setter
    ArrayList<String> emailServers = new ArrayList<>();
    @Getter
	@Setter
	private String mailPeriod = "1";
    @Getter
	@Setter
	private String mailSubject = "";
    @Getter
	@Setter
	private String emailTemplate = "";
    @Getter
	@Setter
	private Boolean neverLoggedinUsers;
    @Getter
	@Setter
	private long daysAfterUserCreation;
    @Getter
	@Setter
	private Boolean sendMailToNeverLoggedInUsers;
    /**
     * Set from the request; when true, execute validates the deactivation form and saves it, and
     * doValidate runs its range and mail checks.
     */
    @Getter
	@Setter
	private Boolean autoDeactivateSubmited;
    /**
     * Set from the request; when true, execute copies the reactivation and group options into the
     * settings object without calling doValidate.
     */
    @Getter
	@Setter
	private Boolean autoActivateSubmited;
    /**
     * True when the license utility reports 0 for the maximum user count.
     */
    @Getter
	@Setter
	private Boolean maxUsersLicense;
    @Getter
	@Setter
	private Boolean enableExcludeGroups;
    @Getter
	@Setter
	private String mailServer = "";
    @Getter
	@Setter
	private String mailServerForNeverLoggedIn = "";
    @Getter
	@Setter
	private String mailPeriodForNeverLoggedInUsers = "1";
    @Getter
	@Setter
	private String mailSubForNeverLoggedInUsers = "";
    @Getter
	@Setter
	private String mailTextForNeverLoggedInUsers = "";
    @Getter
	@Setter
	private String excludeGroups;
    /**
     * Days between scheduler runs. A 0 here falls back to the stored value in doValidate, and
     * values below 1 are then rejected.
     */
    @Getter
	@Setter
	private long scheduler_days;
    @Getter
	@Setter
	private Date previousSchedulerDate;
    @Getter
	@Setter
	private Date nextSchedulerDate;
    @Getter
	@Setter
	private ArrayList<String> excludeGroupsList;
    @Getter
	@Setter
	private Boolean reActivateUser;
    @Getter
	@Setter
	private Boolean addGroupsToInactive;
    @Getter
	@Setter
	private String addGroups;
    @Getter
	@Setter
	private ArrayList<String> addGroupsList;
    @Getter
	@Setter
	private Boolean removeGroupsFromInactive;
    @Getter
	@Setter
	private String removeGroups;
    @Getter
	@Setter
	private ArrayList<String> removeGroupsList;
    /**
     * Set true when adding groups to, or removing groups from, inactive users is enabled but no
     * groups were given. In that case execute leaves that option unchanged in the settings.
     */
    @Getter
	@Setter
	private Boolean isGroupsEmpty = false;
    @Getter
	@Setter
	private Boolean addGroupsToActiveUser;
    @Getter
	@Setter
	private String groupsAssignToActiveUser = "";
    @Getter
	@Setter
	private ArrayList<String> groupsListAssignToActiveUser;
    /**
     * Set true when assigning groups to active users is enabled without groups; the option is then
     * left unchanged in the settings.
     */
    @Getter
	@Setter
	private Boolean groupEmptyForActiveUser = false;
    @Getter
	@Setter
	private String autoRemoveGroups;
    @Getter
	@Setter
	private ArrayList<String> autoRemoveGroupsList = new ArrayList<>();
    @Getter
	@Setter
	private String autoAddGroups;
    @Getter
	@Setter
	private ArrayList<String> autoAddGroupsList = new ArrayList<>();
    /**
     * XSRF token created from the current request at the start of execute and exposed through its
     * getter.
     */
    @Getter
	@Setter
	private String atl_token;
    @Getter
	@Setter
	private Boolean ruleBaseGroupMapping;
	@Getter
	@Setter
	private String groupCondition;
    @Getter
	@Setter
	private String addGroupBaseOnRule;
    /**
     * Set true when rule-based mapping is enabled but the condition or the target groups are
     * empty; the mapping is then left unchanged in the settings.
     */
    @Getter
	@Setter
	private Boolean groupEmptyForRuleBaseMapping = false;
    @Getter
	@Setter
	private ArrayList<String> groupConditionList;
    @Getter
	@Setter
	private ArrayList<String> addGroupBaseOnRuleList;
    @Getter
	@Setter
	private List<SMTPMailServer> smtpServers;
    /**
     * Hour and minute of the scheduled run. execute turns a 0 in either one into 1 before saving.
     */
    @Getter
	@Setter
	private long customSchedulerTimeHour;
    @Getter
	@Setter
	private long customSchedulerTimeMinute;
    /**
     * Passed to the save call as submitted. execute also sets the stored flag to true whenever it
     * schedules the job.
     */
    @Getter
	@Setter
	private Boolean previousSchedulerFlag;
    @Getter
	@Setter
	private Boolean enableLicenseLimitAlert;
    @Getter
	@Setter
	private String mailServerForLicenseAlert;
    /**
     * License limit as a numeric string. A null value becomes "0", and "0" is exempt from the
     * comparison with totalLicensedUsers in doValidate.
     */
    @Getter
	@Setter
	private String userLicenseLimit;
    /**
     * Number of registered users. execute sets it before calling doValidate, which unboxes it when
     * the license alert is enabled.
     */
    @Getter
	@Setter
	private Integer totalLicensedUsers;
    @Getter
	@Setter
	private UserChecker userChecker;
    /**
     * Comma-separated alert recipients. The empty default lets execute fill in the logged-in
     * user's email; initalization rebuilds it by joining the stored list.
     */
    @Getter
	@Setter
	private String adminsForAlert = "";
    @Getter
	@Setter
	private ArrayList<String> selectedAdminList;
    @Getter
	@Setter
	private Boolean enableCrowdROUser;
    @Getter
	@Setter
	private Boolean enableDirectoryFilter;
    @Getter
	@Setter
	private String directoryFilter;
    @Getter
	@Setter
	private ArrayList<String> directoryFilterList;

	/**
	 * Receives every collaborator through the constructor. The mail server manager and the utility
	 * are final and have no setter, so only the constructor can set them.
	 */
	public UserDeactivateAction(UserManagementPluginHandler userManagementPluginHandler, UserManagementPluginSettings settings, UserDeactivaterScheduler userDeactivaterScheduler, ConfluenceUserManagementUtility confluenceUserManagement, MailServerManager mailServerManager, UserChecker userChecker) {
		this.userManagementPluginHandler = userManagementPluginHandler;
		this.settings = settings;
		this.userDeactivaterScheduler = userDeactivaterScheduler;
		this.userManagementUtility = confluenceUserManagement;
		this.mailServerManager = mailServerManager;
		this.userChecker = userChecker;
	}

	/**
	 * Returns TRUE when an error was recorded and FALSE otherwise. Because it calls
	 * fetchDetailsFromRequest again, the request values overwrite any field that execute changed
	 * beforehand, unless the parameter for that field is absent.
	 */
	public Boolean doValidate() throws ParseException {
		LOGGER.debug("Settings Action doValidate");
		try {
			// A non-numeric numeric parameter ends validation at once with a single error message.
			fetchDetailsFromRequest();
		} catch (NumberFormatException e) {
			addActionError("Please enter valid Number. ");
			LOGGER.debug("Entered Invalid number :" + e.getMessage());
			return TRUE;
		}
		LOGGER.debug("value of mail period : "+mailPeriod);
		Boolean isError = FALSE;
		// These defaults apply to both submit paths, before the deactivation checks run.
		if(enableExcludeGroups==null)
			enableExcludeGroups=false;
		if(enableLicenseLimitAlert==null)
			enableLicenseLimitAlert=false;
		if(enableDirectoryFilter==null)
			enableDirectoryFilter=false;
		if(userLicenseLimit==null)
			userLicenseLimit="0";
		// The range, group and mail checks run only for the deactivation form; otherwise FALSE is
		// returned.
		if(BooleanUtils.toBoolean(autoDeactivateSubmited)) {
			try {
				// An absent or "0" value takes the stored one. For example, with limitDays 0 and
				// 90 stored, 90 is checked and passes.
				if (limitDays == 0)
					limitDays = settings.getNumberOfDays();
				if (daysAfterUserCreation == 0)
					daysAfterUserCreation = settings.getNumberofDaysAfterUserCreation();
				if(enableCrowdROUser==null)
					enableCrowdROUser=false;

				// Turning on either automatic group option requires a non-blank group selection.
				if (BooleanUtils.toBoolean(enableAutoRemoveFromGroup) && StringUtils.isBlank(autoRemoveGroups)) {
					addActionError("Groups field is left blank. Please select at groups to revoke application access from inactive users");
					isError = true;
				}
				if (BooleanUtils.toBoolean(enableAutoAddGroupToUser) && StringUtils.isBlank(autoAddGroups)) {
					addActionError("Groups field is left blank. Please select at groups to revoke application access from inactive users");
					isError = true;
				}
				if(enableExcludeGroups && StringUtils.isBlank(excludeGroups)) {
					addActionError("Exclude groups is left blank. Please select at least one group");
					isError = true;
				}
				if (BooleanUtils.toBoolean(mailNotification) && StringUtils.isBlank(mailPeriod)) {
					addActionError("Please enter valid mail period");
					isError = true;
				}
				if (BooleanUtils.toBoolean(sendMailToNeverLoggedInUsers) && StringUtils.isBlank(mailPeriodForNeverLoggedInUsers)) {
					addActionError("Please enter valid mail period for Never Logged-In Users.");
					isError = true;
				}
				if(scheduler_days==0)
					scheduler_days = settings.getScheduler_days();
				if(enableDirectoryFilter && StringUtils.isBlank(directoryFilter)) {
					addActionError("Directory filter is left blank. Please select at least one Directory");
					isError=true;
				}
					// Returns at once, so the checks below are skipped and only this message is
					// shown. execute still reloads the fields afterwards.
					if (limitDays < 1) {
						isError = true;
						addActionError("Invalid Number of Days. The Inactive number of days must be more than 1 day. :" + limitDays);
						LOGGER.debug("Entered Invalid number :" + limitDays);
						return isError;
					}
					if (daysAfterUserCreation < 1) {
						addActionError("Invalid Number of Days. The number of days after user creation must be more than 1 day.");
						isError = true;
					}
					if(scheduler_days<1){
						addActionError("Invalid Number of Days. The Scheduler time must be more than 1 day.");
						isError = true;
						LOGGER.error("Entered Invalid number :"+scheduler_days);
					}
					// Reports a missing mail server only when the first flag and at least one mail
					// option are both on and no SMTP server exists. The identity comparisons match
					// because Boolean.valueOf returns the shared TRUE and FALSE objects.
					if (autodeactivatecheck == TRUE && ((mailNotification == TRUE) || sendMailToNeverLoggedInUsers == TRUE) && mailServerManager.getSmtpMailServers().isEmpty()) {
						isError = true;
						addActionError("Please configure mail server.");
						LOGGER.debug("Mail server configuration is empty.");
					}
					if (Boolean.valueOf(enableLicenseLimitAlert)) {
						// For example, a limit of "50" with 60 registered users is an error, and
						// "0" is never compared. A non-numeric limit makes parseInt throw, and the
						// catch below reports it as an invalid number.
						if (Integer.parseInt(userLicenseLimit) <= totalLicensedUsers && !(userLicenseLimit.equals("0"))) {
							addActionError("User license limit should not be less than the total number of licensed users.");
							LOGGER.error("User License Limit is less than total licensed users size.");
							isError = true;
						}
						if (mailServerManager.getSmtpMailServers().isEmpty()) {
							addActionError("Please configure mail server.");
							LOGGER.debug("Mail server configuration is empty.");
							isError = true;
						}
					}
			}catch(Exception e)
			{
				isError = true;
				addActionError("Please enter valid Number. ");
				LOGGER.debug("you have enter negative or zero number ");
				return isError;
			}
		}

		// On error the fields are reloaded from the stored settings, so the form shows the stored
		// values together with the messages.
		if(isError)
		{
			initalization();
			return isError;
		}
		return isError;
	}

	/**
	 * Always returns "success" unless the license check fails. Saving happens only when doValidate
	 * reports no error, and initalization runs on every path after the license check.
	 */
	public String execute() throws Exception {
		LOGGER.debug("inside UserDeactivateAction doExecute ");
		XsrfTokenGenerator tokenGenerator = new SimpleXsrfTokenGenerator();
		// Generated from the current request before any parameter is read.
		atl_token = tokenGenerator.generateToken(getCurrentRequest());
		// A number that does not parse is reported by doValidate, which reads the request again.
		try {
			fetchDetailsFromRequest();
		} catch (NumberFormatException e) {
			// The fields read after the failing parameter keep their earlier values, but no save
			// follows, because doValidate hits the same parse error and returns TRUE.
			LOGGER.debug("Invalid number in the request: " + e.getMessage());
		}
		smtpServers = mailServerManager.getSmtpMailServers();
		LOGGER.debug("smtpServer : "+smtpServers);
		for(SMTPMailServer smtpServer : smtpServers){
			emailServers.add(smtpServer.getName());
		}
		LOGGER.debug("emailservers in confluence : "+ emailServers);
		// Returns "invalid" before any setting is written, so neither form is handled without a
		// valid license.
		if(!userManagementUtility.isLicenseValid()) {
			LOGGER.debug("Invalid License ");
			return "invalid";
		}
		maxUsersLicense = userManagementUtility.getMaxUsers() == 0 ? true : false;
		totalLicensedUsers = userChecker.getNumberOfRegisteredUsers();
		// With no recipient in the request, the logged-in user's email is used. It is also stored
		// as the only selected admin when the stored list is empty, for example a list of just
		// that user's email.
		if(adminsForAlert.isEmpty()) {
			ConfluenceUser loggedInAdmin = AuthenticatedUserThreadLocal.get();
			if(loggedInAdmin!=null) {
				adminsForAlert = loggedInAdmin.getEmail();
				if(((List<String>) settings.getSelectedAdminUserList()).isEmpty()) {
					settings.setSelectedAdminUserList(new ArrayList<String>(Collections.singletonList(adminsForAlert)));
				}
			}
		}

		// Each group option is written to the settings only when it is disabled or has groups;
		// otherwise the matching empty flag is raised for the page.
		if(BooleanUtils.toBoolean(autoActivateSubmited)) {
			settings.setReActivateUser(reActivateUser);
			if(addGroupsToInactive==null)
				addGroupsToInactive=false;
			if(removeGroupsFromInactive==null)
				removeGroupsFromInactive=false;
			if(addGroupsToActiveUser==null)
				addGroupsToActiveUser=false;
			if(ruleBaseGroupMapping==null)
				ruleBaseGroupMapping=false;
			// The rule fields are read from the request only when ruleBaseGroupMapping is present,
			// so they are null here when it is absent; "" lets the isEmpty checks below run.
			if(groupCondition==null)
				groupCondition="";
			if(addGroupBaseOnRule==null)
				addGroupBaseOnRule="";
			if((addGroups==null || addGroups.isEmpty()) && addGroupsToInactive){
				isGroupsEmpty=true;
				LOGGER.debug("Group list are empty...");
			}
			else {

				addGroupsList =  settings.convertSelect2StringToList(addGroups);
				settings.setAddGroupsToInactive(addGroupsToInactive);
				settings.setAddGroups(addGroupsList);
			}
			if((removeGroups==null || removeGroups.isEmpty()) && removeGroupsFromInactive){
				isGroupsEmpty=true;
				LOGGER.debug("Group list are empty...");
			}
			else {
				removeGroupsList =  settings.convertSelect2StringToList(removeGroups);
				settings.setRemoveGroupsFromInactive(removeGroupsFromInactive);
				settings.setRemoveGroups(removeGroupsList);
			}
			if(groupsAssignToActiveUser.isEmpty() && addGroupsToActiveUser) {
				groupEmptyForActiveUser = true;
				LOGGER.debug("groups added to active users are empty!");
			}
			else {
				settings.setAddGroupsToActiveUsers(addGroupsToActiveUser);
				groupsListAssignToActiveUser = settings.convertSelect2StringToList(groupsAssignToActiveUser);
				settings.setGroupsAssignToActiveUser(groupsListAssignToActiveUser);
			}
			if((groupCondition.isEmpty() || addGroupBaseOnRule.isEmpty()) && ruleBaseGroupMapping) {
				groupEmptyForRuleBaseMapping = true;
			}
			else {
				settings.setRuleBaseGroupMapping(ruleBaseGroupMapping);
				groupConditionList = settings.convertSelect2StringToList(groupCondition);
				addGroupBaseOnRuleList = settings.convertSelect2StringToList(addGroupBaseOnRule);
				settings.setGroupCondition(groupConditionList);
				settings.setAddGroupBaseOnRule(addGroupBaseOnRuleList);
			}
		}
		if(BooleanUtils.toBoolean(autoDeactivateSubmited)) {

			// Saving continues only when doValidate returns FALSE.
			if(!BooleanUtils.toBoolean(doValidate())) {
				// Replaces any null flags with defaults so the save call and the identity
				// comparisons below receive non-null values.
				if (enableAutoRemoveFromGroup == null)
					enableAutoRemoveFromGroup = false;
				if (enableAutoAddGroupToUser == null)
					enableAutoAddGroupToUser = false;
				if (autodeactivatecheck == null)
					autodeactivatecheck = false;
				if (neverLoggedinUsers == null)
					neverLoggedinUsers = false;
				if (sendMailToNeverLoggedInUsers == null)
					sendMailToNeverLoggedInUsers = false;
				if (mailNotification == null)
					mailNotification = false;
				if (mailPeriod == null)
					mailPeriod = "1";
				if (mailPeriodForNeverLoggedInUsers == null)
					mailPeriodForNeverLoggedInUsers = "1";
				if (enableExcludeGroups == null)
					enableExcludeGroups = false;
				if (enableLicenseLimitAlert == null)
					enableLicenseLimitAlert = false;
				if (userLicenseLimit == null)
					userLicenseLimit = "0";

				// Turns the selection strings from the form into the lists that are stored.
				directoryFilterList = settings.convertSelect2StringToList(directoryFilter);
				excludeGroupsList = settings.convertSelect2StringToList(excludeGroups);
				autoRemoveGroupsList = settings.convertSelect2StringToList(autoRemoveGroups);
				autoAddGroupsList = settings.convertSelect2StringToList(autoAddGroups);
				selectedAdminList = settings.convertSelect2StringToList(adminsForAlert);

				// An automatic group option with no groups after conversion is saved as disabled
				// rather than enabled with nothing to act on.
				if(autoRemoveGroupsList.isEmpty()) {
					enableAutoRemoveFromGroup = false;
				}
				if(autoAddGroupsList.isEmpty()) {
					enableAutoAddGroupToUser = false;
				}
				// A 0 hour or minute is never saved. For example, a submitted 0:00 is stored as
				// 1:01.
				if(customSchedulerTimeHour==0){
					customSchedulerTimeHour=1;
				}
                if(customSchedulerTimeMinute==0){
					customSchedulerTimeMinute = 1;
				}
				// The arguments are positional and must follow the order of the handler's
				// parameters, including the literal false, 0L and false values in their fixed
				// positions.
				userManagementPluginHandler.saveUserManagementSettings(limitDays, autodeactivatecheck,enableAutoRemoveFromGroup,
						autoRemoveGroupsList, neverLoggedinUsers, daysAfterUserCreation, scheduler_days,
						enableExcludeGroups, excludeGroupsList, customSchedulerTimeHour,customSchedulerTimeMinute,
						previousSchedulerFlag, false, 0L,
						mailNotification, mailPeriod, mailSubject, emailTemplate, mailServer, usernameSuffix, false,
						sendMailToNeverLoggedInUsers, mailServerForNeverLoggedIn, mailPeriodForNeverLoggedInUsers,
						mailSubForNeverLoggedInUsers, mailTextForNeverLoggedInUsers, enableDirectoryFilter, directoryFilterList,
						enableCrowdROUser, enableLicenseLimitAlert, userLicenseLimit, selectedAdminList, mailServerForLicenseAlert,
						enableAutoAddGroupToUser, autoAddGroupsList);

				// The job is scheduled when any of the three features is on, and unscheduled when
				// all three are off. The stored previous-scheduler flag is set to true first.
				if (autodeactivatecheck == TRUE||enableAutoRemoveFromGroup==TRUE || enableAutoAddGroupToUser==TRUE) {
					settings.setPreviousSchedulerFlag(true);
					LOGGER.debug(" saveUserManagementSettings : Schedule Task");
					userDeactivaterScheduler.schedule();
				}
				else if (autodeactivatecheck == FALSE&& enableAutoRemoveFromGroup==FALSE && enableAutoAddGroupToUser==FALSE) {
					LOGGER.debug(" saveUserManagementSettings : Unschedule Task");
					userDeactivaterScheduler.unschedule();
				}
				addActionMessage("Configuration saved Successfully", new Object[]{"success", Boolean.valueOf(true), null});

			}
		}

		initalization();
		return "success";
	}

	/**
	 * Copies the stored settings into the fields the page displays. The casts require the settings
	 * getters to return ArrayList instances, and the join requires a non-null admin list. Only the
	 * list forms of the group and directory selections are reloaded; the raw selection strings
	 * keep their request values.
	 */
	public void initalization () throws ParseException {
		LOGGER.debug("calling initialization...");
		contextPath = this.settings.getBaseURL();
		limitDays = this.settings.getNumberOfDays();
		daysAfterUserCreation = this.settings.getNumberofDaysAfterUserCreation();
		autodeactivatecheck = this.settings.getAutoDeActivateUsers();
		mailNotification = this.settings.getMailNotification();
		mailPeriod = String.valueOf(this.settings.getMailPeriod());
		mailSubject = this.settings.getSubText();
		emailTemplate = this.settings.getMailText();
		neverLoggedinUsers = this.settings.getAutoDeactivateNeverLoggedInUser();
		// Computed again, in the same way as in execute, because this method also runs on the
		// doValidate error path.
		maxUsersLicense = userManagementUtility.getMaxUsers()==0 ? true : false;
		excludeGroupsList = (ArrayList<String>) this.settings.getExcludeGroups();
		scheduler_days = this.settings.getScheduler_days();
		enableExcludeGroups = this.settings.getEnableExcludeGroups();
		enableAutoRemoveFromGroup = this.settings.getEnableAutoRemoveFromGroup();
		enableAutoAddGroupToUser = this.settings.getEnableAutoAddGroupToUser();
		autoRemoveGroupsList = (ArrayList<String>) this.settings.getAutoRemoveGroups();
		autoAddGroupsList = (ArrayList<String>) this.settings.getAutoAddGroups();
		previousSchedulerDate = this.settings.getPrevSchedulerDate();
		nextSchedulerDate = this.settings.getNextSchedulerDate();
		customSchedulerTimeHour=this.settings.getCustomSchedulerTimeHour();
		customSchedulerTimeMinute=this.settings.getCustomSchedulerTimeMinute();
		previousSchedulerFlag=this.settings.getPreviousSchedulerFlag();
		reActivateUser = this.settings.getReActivateUser();
		addGroupsToInactive = this.settings.getAddGroupsToInactive();
		addGroupsList = (ArrayList<String>) this.settings.getAddGroups();
		removeGroupsFromInactive = this.settings.getRemoveGroupsFromInactive();
		removeGroupsList = (ArrayList<String>) this.settings.getRemoveGroups();
		addGroupsToActiveUser = this.settings.getAddGroupsToActiveUsers();
		groupsListAssignToActiveUser = (ArrayList<String>) this.settings.getGroupsAssignToActiveUser();
		mailServer = this.getSettings().getMailServer();
		usernameSuffix = this.getSettings().getUsernameSuffix();
		sendMailToNeverLoggedInUsers = this.getSettings().getSendMailToNeverLoggedInUsers();
		mailServerForNeverLoggedIn = this.getSettings().getMailServerForNeverLoggedIn();
		mailPeriodForNeverLoggedInUsers = this.getSettings().getMailPeriodForNeverLoggedInUsers();
		mailSubForNeverLoggedInUsers = this.getSettings().getMailSubForNeverLoggedInUsers();
		mailTextForNeverLoggedInUsers = this.getSettings().getMailTextForNeverLoggedInUsers();
		enableDirectoryFilter = this.getSettings().getEnableDirectoryFilter();
		directoryFilterList = (ArrayList<String>) this.getSettings().getDirectoryFilterList();
		enableLicenseLimitAlert = this.getSettings().getEnableLicenseLimitAlert();
		userLicenseLimit = this.getSettings().getUserLicenseLimit();
		// Joins the stored admin list with commas, the same form that convertSelect2StringToList
		// receives when saving.
		adminsForAlert = String.join(",", (ArrayList<String>)this.getSettings().getSelectedAdminUserList());
		mailServerForLicenseAlert = this.getSettings().getMailServerForLicenseAlert();
		enableCrowdROUser = this.getSettings().getEnableCrowdROUser();
		groupConditionList = (ArrayList<String>) this.settings.getGroupCondition();
		addGroupBaseOnRuleList = (ArrayList<String>) this.settings.getAddGroupBaseOnRule();
		ruleBaseGroupMapping = this.settings.getRuleBaseGroupMapping();
	}

	/**
	 * Boolean.valueOf yields true only for "true" in any letter case, so an absent checkbox
	 * becomes false and these flags are never null after this call. String fields become null when
	 * their parameter is absent.
	 */
	public void fetchDetailsFromRequest() {
		HttpServletRequest request = getCurrentRequest();
		autoActivateSubmited = Boolean.valueOf(request.getParameter("autoActivateSubmited"));
		reActivateUser = Boolean.valueOf(request.getParameter("reActivateUser"));
		addGroupsToInactive = Boolean.valueOf(request.getParameter("addGroupsToInactive"));
		addGroups = request.getParameter("addGroups");
		removeGroupsFromInactive = Boolean.valueOf(request.getParameter("removeGroupsFromInactive"));
		removeGroups = request.getParameter("removeGroups");
		addGroupsToActiveUser = Boolean.valueOf(request.getParameter("addGroupsToActiveUser"));
		groupsAssignToActiveUser = request.getParameter("groupsAssignToActiveUser");
		autodeactivatecheck = Boolean.valueOf(request.getParameter("autodeactivatecheck"));
		autoDeactivateSubmited = Boolean.valueOf(request.getParameter("autoDeactivateSubmited"));
		usernameSuffix = request.getParameter("usernameSuffix");
		enableAutoRemoveFromGroup = Boolean.valueOf(request.getParameter("enableAutoRemoveFromGroup"));
		enableAutoAddGroupToUser = Boolean.valueOf(request.getParameter("enableAutoAddGroupToUser"));
		autoRemoveGroups = request.getParameter("autoRemoveGroups");
		autoAddGroups = request.getParameter("autoAddGroups");
		// Numeric fields are overwritten only when the parameter is present, so an absent one
		// keeps its current value (0 on a new action). A present but non-numeric or empty value
		// makes Long.parseLong throw NumberFormatException, which doValidate reports.
		if(request.getParameter("limitDays")!=null)
			limitDays = Long.parseLong(request.getParameter("limitDays"));
		// The mapping flag and both rule strings change only when the mapping parameter is
		// present, so they keep their previous values otherwise.
		if(request.getParameter("ruleBaseGroupMapping")!=null) {
			ruleBaseGroupMapping = Boolean.valueOf(request.getParameter("ruleBaseGroupMapping"));
			groupCondition = request.getParameter("groupCondition");
			addGroupBaseOnRule = request.getParameter("addGroupBaseOnRule");
		}
		enableCrowdROUser = Boolean.valueOf(request.getParameter("enableCrowdROUser"));
		mailNotification = Boolean.valueOf(request.getParameter("mailNotification"));
		mailServer = request.getParameter("mailServer");
		mailPeriod = request.getParameter("mailPeriod");
		mailSubject = request.getParameter("mailSubject");
		emailTemplate = request.getParameter("emailTemplate");
		neverLoggedinUsers = Boolean.valueOf(request.getParameter("neverLoggedinUsers"));
		if(request.getParameter("daysAfterUserCreation")!=null)
			daysAfterUserCreation = Long.parseLong(request.getParameter("daysAfterUserCreation"));
		sendMailToNeverLoggedInUsers = Boolean.valueOf(request.getParameter("sendMailToNeverLoggedInUsers"));
		mailServerForNeverLoggedIn = request.getParameter("mailServerForNeverLoggedIn");
		mailPeriodForNeverLoggedInUsers = request.getParameter("mailPeriodForNeverLoggedInUsers");
		mailSubForNeverLoggedInUsers = request.getParameter("mailSubForNeverLoggedInUsers");
		mailTextForNeverLoggedInUsers = request.getParameter("mailTextForNeverLoggedInUsers");
		enableDirectoryFilter = Boolean.valueOf(request.getParameter("enableDirectoryFilter"));
		directoryFilter = request.getParameter("directoryFilter");
		enableLicenseLimitAlert = Boolean.valueOf(request.getParameter("enableLicenseLimitAlert"));
		mailServerForLicenseAlert = request.getParameter("mailServerForLicenseAlert");
		// Absent means null, which doValidate replaces with "0".
		userLicenseLimit = request.getParameter("userLicenseLimit");
		// Overwritten only when present, so the empty default survives and execute can fill in the
		// logged-in user's email.
		if(request.getParameter("adminsForAlert")!=null)
			adminsForAlert = request.getParameter("adminsForAlert");
		enableExcludeGroups = Boolean.valueOf(request.getParameter("enableExcludeGroups"));
		excludeGroups = request.getParameter("excludeGroups");
		// An absent hour or minute stays 0, which execute turns into 1 before saving.
		if(request.getParameter("customSchedulerTimeHour")!=null)
			customSchedulerTimeHour=Long.parseLong(request.getParameter("customSchedulerTimeHour"));
		if(request.getParameter("customSchedulerTimeMinute")!=null)
			customSchedulerTimeMinute=Long.parseLong(request.getParameter("customSchedulerTimeMinute"));
		// An absent value leaves scheduler_days at 0, which doValidate replaces with the stored
		// interval.
		if(request.getParameter("scheduler_days")!=null)
			scheduler_days=Long.parseLong(request.getParameter("scheduler_days"));


	}
}
