/*
 * Runs a repeating Confluence job that mails warnings to inactive users and then changes their
 * groups or deactivates them, with an optional license-limit alert to admins. Spring builds the
 * bean; afterPropertiesSet calls schedule when any of the three features is on, and destroy calls
 * unschedule. schedule registers deactivaterTask as the runner for a single job keyed by this
 * class name. CheckLastLoginTime is the full pass: it records the previous and next run dates in
 * settings, checks the license, sends warnings through targetedUser, targetedNeverLoggedInUser and
 * the mail helpers, then walks all users and calls deactivateUsers. Every step reads its switches,
 * day counts, templates and group lists from the shared settings object, and each mail goes out
 * through a Confluence SMTP server picked by name.
 */
package com.lanvirio.usermanagement.confluence.scheduler;

import com.atlassian.confluence.core.InsufficientPrivilegeException;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.login.LoginInfo;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.UserChecker;
import com.atlassian.crowd.directory.ssl.LdapHostnameVerificationSSLSocketFactory;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.user.TimestampedUser;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.mail.MailException;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.spring.container.ContainerManager;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginHandler;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;
import com.lanvirio.usermanagement.confluence.utility.ConfluenceUserManagementUtility;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean exported as a service. The constructor takes every dependency except the task, which
 * arrives by field injection. The two lifecycle callbacks tie the job's schedule to the bean's
 * life, and the Lombok setters let each collaborator be replaced after construction.
 */
@Component
@ExportAsService
@ConfluenceComponent
public class UserDeactivaterScheduler implements InitializingBean, DisposableBean {

    private static Logger LOGGER = LoggerFactory.getLogger(UserDeactivaterScheduler.class);

    @Getter
    @Setter
    private LoginManager loginManager;
    /**
     * Supplies the user lists, license checks and external-directory group changes used below. The
     * constructor fills it from the userManagementUtility argument.
     */
    @Getter
    @Setter
    private ConfluenceUserManagementUtility UserManagementUtility;
    @Getter
    @Setter
    private UserAccessor userAccessor;
    @Getter
    @Setter
    private MailServerManager mailServerManager;
    @Getter
    @Setter
    private PermissionManager permissionManager;
    @Getter
    @Setter
    private DirectoryManager directoryManager;
    /**
     * Shared configuration read on every run. schedule and CheckLastLoginTime also write the next
     * and previous run dates back into it.
     */
    @Getter
    @Setter
    private UserManagementPluginSettings settings;
    @Getter
    @Setter
    private UserManagementPluginHandler pluginHandler;
    @Getter
    @Setter
    private UserChecker userChecker;

    public static final String KEY = UserDeactivaterTask.class.getName() + ":instance";
    private static final String JOB_NAME = UserDeactivaterScheduler.class.getName() + ":job";

    @Getter
    @Setter
    private CrowdDirectoryService crowdDirectoryService;

    @Getter
    @Setter
    private CrowdService crowdService;

    /**
     * The job ID and the runner key both use this class name, so schedule, unschedule and destroy
     * all address the same single job.
     */
    private static final JobId JOB_ID = JobId.of(UserDeactivaterScheduler.class.getName());
    private static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(UserDeactivaterScheduler.class.getName());

    /**
     * Set only in the constructor; unlike the other collaborators it has no setter.
     */
    @Getter
    @ConfluenceImport
    private final SchedulerService schedulerService;

    /**
     * Not a constructor argument, so it is still null while the constructor runs. It can only be
     * used once field injection has finished.
     */
    @Getter
    @Setter
    @Autowired
    private UserDeactivaterTask deactivaterTask;

    /**
     * Only stores references. No scheduling happens here because deactivaterTask is not yet
     * injected at this point.
     */
    @Autowired
    public UserDeactivaterScheduler(MailServerManager mailServerManager,
                                    UserManagementPluginSettings settings,
                                    ConfluenceUserManagementUtility userManagementUtility,
                                    UserAccessor userAccessor,
                                    LoginManager loginManager,
                                    PermissionManager permissionManager,
                                    UserManagementPluginHandler pluginHandler,
                                    DirectoryManager directoryManager,
                                    UserChecker userChecker,
                                    CrowdDirectoryService crowdDirectoryService,
                                    CrowdService crowdService,
                                    SchedulerService schedulerService) {
        this.settings = settings;
        this.UserManagementUtility = userManagementUtility;
        this.userAccessor = userAccessor;
        this.permissionManager = permissionManager;
        this.loginManager = loginManager;
        this.pluginHandler = pluginHandler;
        this.directoryManager = directoryManager;
        this.mailServerManager = mailServerManager;
        this.userChecker = userChecker;
        this.crowdDirectoryService = crowdDirectoryService;
        this.crowdService = crowdService;
        this.schedulerService = schedulerService;
    }

    /**
     * Registers the task as the job runner and schedules a repeating job. The first run is the
     * next occurrence of the configured hour and minute, and the period is scheduler_days days. It
     * also saves that first run time as the next scheduler date and, when a user is bound to the
     * thread, writes an audit entry.
     */
    public void schedule() {
        LOGGER.info("Scheduleing job");
        // May be null when no user is bound to the calling thread, for example during bean
        // start-up. The audit entry below is then skipped.
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        // The host address is used only in the audit entry. If the lookup fails, the entry gets an
        // empty string instead.
        InetAddress ip = null;
        try {
            ip = InetAddress.getLocalHost();
        } catch (Exception e) {
            LOGGER.error("Error while fetching IP address: " + e.getMessage());
        }
        // Days turned into milliseconds for the repeat interval; for example, 7 days gives 7 ×
        // 86,400,000 = 604,800,000 ms.
        final long refreshIntervalInMiliseconds = settings.getScheduler_days() * 24 * 60 * 60 * 1000;
        // Today's year, month and day. The first run is built on today's date at the configured
        // hour and minute, with seconds at zero.
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        // Calendar for custom scheduler
        Calendar calendarCustom = new GregorianCalendar(year, month, dayOfMonth,
                (int) settings.getCustomSchedulerTimeHour(),
                (int) settings.getCustomSchedulerTimeMinute());
        // Check if the scheduled time is in the past, and increment if necessary
        while (calendarCustom.getTimeInMillis() < cal.getTimeInMillis()) {
            LOGGER.debug("Scheduled time is in the past. Incrementing by configured interval.");
            // Example: at 15:00 with a 09:30 setting and 7 days, today's 09:30 has passed, so one
            // step moves the first run to 09:30 seven days later. A setting of 18:00 needs no step
            // and runs today.
            calendarCustom.add(Calendar.DATE, (int) settings.getScheduler_days());
        }

        cal.setTime(new Date());
        cal.add(Calendar.SECOND, 3);
        SimpleDateFormat formatterScheduler = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        // Stored as text in the dd-MM-yyyy HH:mm:ss pattern, the same pattern CheckLastLoginTime
        // uses when it rewrites this value after each run.
        settings.setNextSchedulerDate(formatterScheduler.format(calendarCustom.getTime()));
        if (confluenceUser != null) {
            pluginHandler.storeAuditLogs(confluenceUser.getName(), ip != null ? ip.getHostAddress() : "",
                    "Scheduler Enabled", "Enable Auto Deactivate User Scheduler.", "Successful Logs");
        }
        // The runner is registered before scheduleJob so the job already has code to run when it
        // first fires. RUN_LOCALLY keeps the job on this node.
        schedulerService.registerJobRunner(JOB_RUNNER_KEY, deactivaterTask);
        JobConfig jobConfig = JobConfig.forJobRunnerKey(JOB_RUNNER_KEY)
                .withRunMode(RunMode.RUN_LOCALLY)
                .withSchedule(Schedule.forInterval(refreshIntervalInMiliseconds, calendarCustom.getTime()));
        // A scheduling failure is only logged. The caller gets no signal, and the next scheduler
        // date saved above stays in settings.
        try {
            schedulerService.scheduleJob(JOB_ID, jobConfig);
        } catch (Exception e) {
            LOGGER.error("Error while scheduling job: " + e.getMessage());
        }
    }

    /**
     * Writes a disable audit entry when a user is bound to the thread. It then removes the job
     * only when the scheduler knows the job and reports it runnable. Every error is logged, never
     * thrown.
     */
    public void unschedule() {
        LOGGER.info("Unscheduling job");
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        InetAddress ip = null;
        try {
            ip = InetAddress.getLocalHost();
        } catch (Exception e) {
            LOGGER.error("Error while fetching IP address: " + e.getMessage());
        }
        if (confluenceUser != null) {
            pluginHandler.storeAuditLogs(confluenceUser.getName(), ip != null ? ip.getHostAddress() : "",
                    "Scheduler Disabled", "Disable Auto Deactivate User Scheduler.", "Successful Logs");
        }

        try {
            // Null when no job with this ID exists; nothing is then unscheduled and nothing is
            // logged.
            JobDetails jobDetails = schedulerService.getJobDetails(JOB_ID);

            if (jobDetails != null) {
                if (jobDetails.isRunnable()) {
                    schedulerService.unscheduleJob(JOB_ID);
                } else {
                    // A job that is known but not runnable stays scheduled; only this log line
                    // records it.
                    LOGGER.info("Scheduler job not runnable or status unknown, no action taken for job: " + JOB_ID);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Unexpected error while unscheduling job: " + e.getMessage());
        }
    }

    /**
     * Returns active users whose last successful login is older than (numberOfDays − mailPeriod)
     * days. It leaves out anyone who never logged in and, when that switch is on, members of
     * excluded groups. Example: 90 days with a 7-day mail period gives 83, so a user last seen 85
     * days ago is returned and warned, while one seen 80 days ago is not.
     */
    public List<ConfluenceUser> targetedUser() {
        Calendar targeted = Calendar.getInstance();
        // getMailPeriod is parsed with Long.valueOf, so a non-numeric value throws
        // NumberFormatException and ends the run.
        int days = (int) (settings.getNumberOfDays() - Long.valueOf(settings.getMailPeriod()));
        LOGGER.debug("Target Days : " + days);
        targeted.add(Calendar.DATE, -days);
        Date targetDate = targeted.getTime();
        Boolean excludeGroupCheck = settings.getEnableExcludeGroups();
        // The settings value must really be an ArrayList; any other List type fails this cast with
        // ClassCastException.
        ArrayList<String> excludeGroups = (ArrayList<String>) settings.getExcludeGroups();
        String usernameSearchKeyword = "";
        // Take the list of active users
        Iterable<User> users = UserManagementUtility.getUserFromConfluenceUsingUsername(
                usernameSearchKeyword,
                "ActiveUsers",
                new ArrayList<String>(),
                "All"
        );

        // Runs on a parallel stream, so the filter lambda executes on several threads at once. It
        // only reads the captured locals and calls the managers.
        List<ConfluenceUser> userWithLastLogin = StreamSupport.stream(users.spliterator(), true)
                .map(currentUser -> userAccessor.getUserByName(currentUser.getName()))
                .filter(checkUser -> {
                    LoginInfo loginInfo = loginManager.getLoginInfo(checkUser);
                    Date lastLoginDate = loginInfo.getLastSuccessfulLoginDate();

                    Boolean presentInExcludedGroup = false;
                    List<String> userGroups = userAccessor.getGroupNames(checkUser);
                    LOGGER.debug("excludeGroups : " + excludeGroups);
                    // Group names must match exactly, including case. The inner break stops at the
                    // first hit, and the outer check then ends the scan of the user's groups.
                    if (excludeGroupCheck) {
                        for (String userGroup : userGroups) {
                            for (String excludeGroup : excludeGroups) {
                                if (userGroup.equals(excludeGroup)) {
                                    presentInExcludedGroup = true;
                                    break;
                                }
                            }
                            if (presentInExcludedGroup) {
                                LOGGER.debug("user will not deactivated due to present in exclude group : " + checkUser.getName());
                                break;
                            }
                        }
                    }

                    // Only a login strictly earlier than the cutoff counts. A null date means the
                    // user never logged in; such users are handled by targetedNeverLoggedInUser
                    // instead.
                    if (lastLoginDate != null && !presentInExcludedGroup) {
                        return lastLoginDate.getTime() < targetDate.getTime();
                    } else {
                        LOGGER.debug("user is either never login or present in exluded group : " + String.valueOf(checkUser));
                        return false;
                    }
                })
                .collect(Collectors.toList());

        return userWithLastLogin;
    }

    /**
     * Returns active users who have never logged in and were created at least (days after creation
     * − never-logged-in mail period) days ago. Members of excluded groups are left out when that
     * switch is on. Example: 30 days and a 5-day mail period give a 25-day cutoff, so an account
     * created 26 days ago is warned now, five days before CheckLastLoginTime would act on it.
     */
    public ArrayList<User> targetedNeverLoggedInUser() {
        LOGGER.debug("Inside targetedNeverLoggedInUser");
        ArrayList<String> excludeGroups = (ArrayList<String>) settings.getExcludeGroups();
        long creationInterval = settings.getNumberofDaysAfterUserCreation() * 24 * 60 * 60 * 1000;
        // The 24L forces long arithmetic. Without it, the int product for 30 days, 2,592,000,000,
        // would exceed the int maximum of 2,147,483,647 and wrap. A non-numeric setting throws
        // NumberFormatException.
        long timeInterval = (Integer.parseInt(settings.getMailPeriodForNeverLoggedInUsers())) * 24L * 60 * 60 * 1000;
        long currentDate = new Date().getTime();
        // Moving back by the difference rather than the full creation interval lets the warning go
        // out mail-period days ahead of deactivation.
        long targetDate = currentDate - (creationInterval - timeInterval);

        Boolean excludeGroupCheck = settings.getEnableExcludeGroups();
        String usernameSearchKeyword = "";
        // Take the list of active users
        List<User> users = UserManagementUtility.getUserFromConfluenceUsingUsername(
                usernameSearchKeyword,
                "ActiveUsers",
                new ArrayList<>(),
                "All"
        );
        List<User> userWithNeverLoggedIn = users
                .parallelStream()
                .filter(checkUser -> {
                    // The same name is resolved twice. Only accounts with no recorded successful
                    // login go on to the group and age checks.
                    ConfluenceUser currentUser = userAccessor.getUserByName(checkUser.getName());
                    LoginInfo loginInfo = loginManager.getLoginInfo(userAccessor.getUserByName(currentUser.getName()));
                    if (loginInfo.getLastSuccessfulLoginDate() == null) {
                        Boolean presentInExcludedGroup = false;
                        if (excludeGroupCheck) {
                            List<String> userGroups = userAccessor.getGroupNames(currentUser);
                            for (String userGroup : userGroups) {
                                for (String excludeGroup : excludeGroups) {
                                    if (userGroup.equals(excludeGroup)) {
                                        presentInExcludedGroup = true;
                                        break;
                                    }
                                }
                                if (presentInExcludedGroup) {
                                    break;
                                }
                            }
                        }
                        if (!presentInExcludedGroup) {
                            // Each listed user must implement TimestampedUser to supply its
                            // creation date. The comparison is inclusive, so an account created
                            // exactly at the cutoff is included.
                            TimestampedUser user = (TimestampedUser) checkUser;
                            return user.getCreatedDate().getTime() <= targetDate;
                        }
                    }
                    return false;
                })
                .collect(Collectors.toList());

        return (ArrayList<User>) userWithNeverLoggedIn;
    }

    /**
     * Selects the configured SMTP server by name and queues one mail task per user on a new thread
     * pool sized to the processor count. shutdown lets queued tasks finish but does not wait, so
     * this method returns before the mails are sent. An exception thrown inside a task is held in
     * its discarded Future and never reaches the caller.
     */
    public void sendMailBeforeDeactivate(List<ConfluenceUser> Users) {
        LOGGER.debug("Send mail before deactivate function called... ");

        // The deactivation threshold in milliseconds; 90 days gives 7,776,000,000 ms.
        // sendMailToUser compares each user's idle time against it to choose the wording.
        long targetedTime = settings.getNumberOfDays() * 3600 * 1000 * 24;
        String mailServer = settings.getMailServer();
        long numberOfDays = settings.getNumberOfDays();
        String subject = settings.getSubText();
        String body = settings.getMailText();
        List<SMTPMailServer> smtpServers = mailServerManager.getSmtpMailServers();

        // Null when no server carries the configured name. The tasks still build each body, but
        // sendMailToUser then sends nothing.
        SMTPMailServer selectedServer = smtpServers.stream()
                .filter(smtpServer -> smtpServer.getName().equals(mailServer))
                .findFirst()
                .orElse(null);

        ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

        for (ConfluenceUser user : Users) {
            executor.submit(() -> {
                // The date is read again inside the task. Users from targetedUser always have one,
                // and sendMailToUser needs it for its format call.
                LoginInfo loginInfo = loginManager.getLoginInfo(user);
                Date lastLoginDate = loginInfo.getLastSuccessfulLoginDate();
                LOGGER.debug("Last login date for user " + user.getName() + "is : " + lastLoginDate);

                try {
                    sendMailToUser(user, targetedTime, selectedServer, numberOfDays, subject, body, lastLoginDate);
                } catch (MessagingException | MailException e) {
                    LOGGER.debug("Error to send mail : " + e.getMessage());
                    throw new RuntimeException(e);
                }
            });
        }

        executor.shutdown();
    }

    /**
     * Fills the $$username$$, $$last_login_date$$ and $$days$$ placeholders and switches the
     * wording between a warning and a deactivation notice. It then mails the user when a server
     * was found. Example with a 90-day threshold: a user idle 85 days gets "85" and "will be
     * deactivated soon"; one idle 95 days gets "90" and "is set to be deactivated".
     */
    public void sendMailToUser(ConfluenceUser user, long targetedTime, SMTPMailServer mailServer, long numberOfDays, String subject, String body, Date lastLoginDate) throws MessagingException, MailException {
        LOGGER.debug("Calling sendOtpOnEmail for user : " + user);
        DateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");

        body = StringUtils.replace(body, "$$username$$", user.getName());
        // lastLoginDate must be non-null; formatting a null date throws before any mail is built.
        body = StringUtils.replace(body, "$$last_login_date$$", dateFormat.format(lastLoginDate));

        // The two branches cover every case, since the idle time is either below the threshold or
        // not.
        Date currentDate = new Date();
        if (currentDate.getTime() - lastLoginDate.getTime() < targetedTime) {
            LOGGER.debug("send user: \" " + user + " \" to mail only , not deactivate them");
            // Whole days by integer division, so 85.7 idle days are shown as 85.
            long lastLoginDays = (currentDate.getTime() - lastLoginDate.getTime()) / (24 * 60 * 60 * 1000);
            body = StringUtils.replace(body, "$$days$$", String.valueOf(lastLoginDays));
            // The phrase swaps act only when the template contains these exact phrases. This lets
            // one template serve both cases.
            body = StringUtils.replace(body, "is set to be deactivated", "will be deactivated soon");
        } else if (currentDate.getTime() - lastLoginDate.getTime() >= targetedTime) {
            LOGGER.debug("send user: \" " + user.getName() + " \" to mail as well as deactivate them");
            String days = String.valueOf(numberOfDays);
            body = StringUtils.replace(body, "$$days$$", days);
            body = StringUtils.replace(body, "will be deactivated soon", "is set to be deactivated");
        }

        // Without a server, the filled body is dropped without any log entry.
        if (mailServer != null) {
            mailConfig(user.getEmail(), mailServer, subject, body);
        }
    }

    /**
     * Builds a new JavaMail session from the chosen Confluence SMTP server's host, port, TLS flag
     * and stored credentials. It sends the body as an HTML message from the server's default
     * sender. An invalid recipient address throws AddressException to the caller before any
     * session exists, whereas send failures are caught and logged here.
     */
    public void mailConfig(String userEmail, SMTPMailServer selectedServer, String subject, String body) throws AddressException, MailException {
        String sender = selectedServer.getDefaultFrom();
        InternetAddress address = new InternetAddress(userEmail);

        // The address is re-read from the parsed InternetAddress, so any display-name part is
        // dropped.
        String recipient = address.getAddress();
        LOGGER.debug("recipient : " + recipient);
        String username = selectedServer.getUsername();
        String password = selectedServer.getPassword();
        Properties props = new Properties();

        // Authentication is always requested; the anonymous Authenticator below answers with the
        // server's stored user name and password.
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.starttls.enable", selectedServer.isTlsRequired());
        props.put("mail.smtp.host", selectedServer.getHostname());
        props.put("mail.smtp.port", selectedServer.getPort());

        // getInstance, not getDefaultInstance, so each call gets its own session built from this
        // server's properties.
        javax.mail.Session session = javax.mail.Session.getInstance(props, new javax.mail.Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(username, password);
            }
        });

        try {
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(sender));
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
            message.setSubject(subject);
            // Sent as text/html, so templates may contain markup.
            message.setContent(body, "text/html");
            Transport.send(message);

            LOGGER.debug("Mail successfully sent.");
        } catch (MessagingException e) {
            LOGGER.error("Failed to send mail: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // Check Last Login Time
    public Boolean CheckLastLoginTime() throws ParseException, UnknownHostException {
        // Runs one complete pass and returns true when it reaches the end. It returns false
        // without acting when the license check fails or when deactivation, group removal and
        // group adding are all off. In both of those cases the previous and next run dates have
        // already been updated.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        LOGGER.debug("inside CheckLastLoginTime");

        ArrayList<String> excludeGroups = (ArrayList<String>) settings.getExcludeGroups();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        SimpleDateFormat formatterScheduler = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        // This run's time is saved as the previous run. The next run is then that saved date plus
        // scheduler_days, in the same text pattern schedule uses.
        settings.setPrevSchedulerDate(formatterScheduler.format(cal.getTime()));
        settings.setPreviousSchedulerFlag(Boolean.FALSE);
        cal.setTime(settings.getPrevSchedulerDate());
        cal.add(Calendar.DATE,
                (int) settings.getScheduler_days());

        settings.setNextSchedulerDate(formatterScheduler.format(cal.getTime()));
        // Not wrapped in a try, so an unresolvable host throws UnknownHostException out of the
        // pass before any user is touched.
        InetAddress ip = InetAddress.getLocalHost();
        // An evaluation license must still be valid, and any other license must be a subscription
        // license; otherwise the pass stops.
        if (UserManagementUtility.isEvaluationLicense()) {
            if (!UserManagementUtility.isValidEvaluationLicense()) {
                LOGGER.debug("Invalid License ");
                return false;
            }
        } else {
            if (!UserManagementUtility.isSubscriptionLicense()) {
                LOGGER.debug("Invalid License ");
                return false;
            }
        }

        if (!settings.getAutoDeActivateUsers() && !settings.getEnableAutoRemoveFromGroup() && !settings.getEnableAutoAddGroupToUser()) {
            LOGGER.debug("Disable auto Deactivate users");
            return false;
        }

        // The start entry is written only once the license and feature checks pass. It is paired
        // with the end entry written after the user loop.
        pluginHandler.storeAuditLogs("lanviRio Scheduler", ip.getHostAddress(), "Scheduler Start",
                "Scheduler initiated for automatically deactivating users or revoking application access.", "Successful Logs");

        // Warning mails go out only when deactivation is on and at least one SMTP server exists.
        // Last-login warnings also need mail notification, and never-logged-in warnings need both
        // of their switches.
        if (settings.getAutoDeActivateUsers()) {
            LOGGER.debug("auto deactivate user is enable...");
            List<SMTPMailServer> smtpServers = mailServerManager.getSmtpMailServers();
            if (smtpServers != null && !smtpServers.isEmpty()) {
                if (settings.getMailNotification()) {
                    List<ConfluenceUser> Users = targetedUser();
                    LOGGER.debug("targeted users : " + Users);
                    sendMailBeforeDeactivate(Users);
                }
                if (settings.getSendMailToNeverLoggedInUsers() && settings.getAutoDeactivateNeverLoggedInUser()) {
                    ArrayList<User> Users = targetedNeverLoggedInUser();
                    sendMailToNeverLoggedInUsers(Users);
                }
            } else {
                LOGGER.debug("smtp mail server is not configured...");
            }
        }

        String usernameSearchKeyword = "";
        // Inactivity threshold in milliseconds; 90 days is 7,776,000,000 ms.
        long interval = settings.getNumberOfDays() * 24 * 60 * 60 * 1000;
        long creationInterval = settings.getNumberofDaysAfterUserCreation() * 24 * 60 * 60 * 1000;
        // Take the list of all users
        Iterable<User> users = UserManagementUtility.getUserFromConfluenceUsingUsername(
                usernameSearchKeyword,
                "AllUsers",
                new ArrayList<String>(),
                "All"
        );

        // The license alert is sent when registered users reach or exceed the configured limit;
        // for example, a limit of 500 with 500 users already triggers it.
        if (settings.getEnableLicenseLimitAlert()) {
            if (mailServerManager.getSmtpMailServers() != null) {
                // A non-numeric limit throws NumberFormatException and ends the pass before any
                // user is processed.
                int licenseLimit = Integer.parseInt(settings.getUserLicenseLimit());
                String userTier = String.valueOf(UserManagementUtility.getLicensedUserTier());
                // A tier value of -1 is shown to admins as "Unlimited".
                if (userTier.equals("-1")){
                    userTier = "Unlimited";
                }
                int userCount = userChecker.getNumberOfRegisteredUsers();
                if (licenseLimit <= userCount) {
                    String subject = settings.getLicenseLimitAlertSubject();
                    subject = StringUtils.replace(subject, "$$APPLICATION$$", "Confluence");
                    String body = settings.getLicenseLimitAlertBody();
                    body = StringUtils.replace(body, "$$currentCount$$", String.valueOf(userCount));
                    body = StringUtils.replace(body, "$$licenseLimit$$", String.valueOf(licenseLimit));
                    body = StringUtils.replace(body, "$$userTier$$", userTier);
                    body = StringUtils.replace(body, "$$Administrator$$", "Admin");

                    String mailServer = settings.getMailServerForLicenseAlert();
                    SMTPMailServer selectedServer = mailServerManager.getSmtpMailServers().stream()
                            .filter(smtpServer -> smtpServer.getName().equals(mailServer))
                            .findFirst()
                            .orElse(null);

                    // Each entry is used directly as a recipient address. An invalid one prints a
                    // stack trace, and the loop goes on with the next admin.
                    ArrayList<String> confluenceAdminEmails = (ArrayList<String>) settings.getSelectedAdminUserList();
                    for (String adminEmail : confluenceAdminEmails) {
                        try {
                            // as for the other mails, nothing is sent when no server has the name
                            if (selectedServer != null) {
                                mailConfig(adminEmail, selectedServer, subject, body);
                            }
                        } catch (AddressException | MailException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                LOGGER.error("SMTP is not configured");
            }
        }
        Date date = new Date();
        long timeMilli = date.getTime();
        // One timestamp serves both cutoffs: Lastday for users with a login and, further down, the
        // creation cutoff for never-logged-in users. Example: 90 days puts Lastday 7,776,000,000
        // ms before now.
        long Lastday = timeMilli - interval;
        for (User currentUser : users) {
            LOGGER.debug("Checking User  :- " + currentUser.getName());

            // The active flag comes from the Crowd copy of the user, so users who are already
            // inactive are passed over.
            User user = crowdService.getUser(currentUser.getName());
            UserTemplate userTemplate = new UserTemplate(user);
            ConfluenceUser checkUser = userAccessor.getUserByName(currentUser.getName());
            // System and Confluence administrators are never changed by the pass.
            boolean isAdmin = permissionManager.isSystemAdministrator(checkUser) || permissionManager.isConfluenceAdministrator(checkUser);
            // If user is Admin, Continue Search
            if (!isAdmin && userTemplate.isActive()) {
                LoginInfo loginInfo = loginManager.getLoginInfo(checkUser);
                Boolean skipUserDeactivation = false;
                // An excluded-group match sets a flag instead of skipping at once. The flag then
                // blocks both action branches below.
                if (settings.getEnableExcludeGroups()) {
                    List<String> userGroups = userAccessor.getGroupNames(checkUser);
                    for (String userGroup : userGroups) {
                        for (String excludeGroup : excludeGroups) {
                            LOGGER.debug("userGroup = " + userGroup);
                            LOGGER.debug("excludeGroup = " + excludeGroup);
                            if (userGroup.equals(excludeGroup)) {
                                skipUserDeactivation = true;
                                break;
                            }
                        }
                        if (skipUserDeactivation) {
                            break;
                        }
                    }
                }
                try {
                    // Users outside the selected directories are skipped entirely. A directory
                    // lookup failure is rethrown unchecked and ends the whole pass, so the
                    // remaining users and the end audit entry are skipped.
                    if (settings.getEnableDirectoryFilter()) {
                        if (!isUserPresentInDirectory(currentUser, (List<String>) settings.getDirectoryFilterList())) {
                            LOGGER.debug("User " + currentUser.getName() + " not present in selected directory filter : " + settings.getDirectoryFilterList());
                            continue;
                        }
                    }
                } catch (DirectoryNotFoundException e) {
                    throw new RuntimeException(e);
                }
                // The thread's context class loader is switched to the one that loaded
                // LdapHostnameVerificationSSLSocketFactory, and an administrator is bound as the
                // current user for the group and directory calls below. Both are restored in the
                // finally block. getConfluenceAdministrator may return null, and null is then what
                // gets bound.
                cal = Calendar.getInstance();
                final Thread currentThread = Thread.currentThread();
                final ClassLoader oldCL = currentThread.getContextClassLoader();
                final ConfluenceUser previousUser = AuthenticatedUserThreadLocal.get();
                currentThread.setContextClassLoader(LdapHostnameVerificationSSLSocketFactory.class.getClassLoader());
                AuthenticatedUserThreadLocal.set(this.getConfluenceAdministrator());
                try {
                    // Both settings values must be ArrayLists, or these casts fail.
                    List<String> groupsToRemove = (ArrayList<String>) settings.getAutoRemoveGroups();
                    List<String> groupToAdd = (ArrayList<String>) settings.getAutoAddGroups();
                    // For users with a login date older than Lastday and no excluded group, groups
                    // are added, then removed, then the user is deactivated, each step under its
                    // own switch. All three share one try, so an error in an earlier step skips
                    // the later ones for that user only; the loop continues.
                    if (loginInfo.getLastSuccessfulLoginDate() != null) {
                        cal.setTime(loginInfo.getLastSuccessfulLoginDate());
                        long lastlogintime = cal.getTimeInMillis();
                        if (lastlogintime < Lastday && !skipUserDeactivation) {
                            try {
                                if (settings.getEnableAutoAddGroupToUser()) {
                                    UserManagementUtility.addGroupFromExternalDirectoryUser(currentUser.getName(), groupToAdd, ip.getHostAddress());
                                }
                                if (settings.getEnableAutoRemoveFromGroup()) {
                                    UserManagementUtility.removeGroupFromExternalDirectoryUser(currentUser.getName(), true, groupsToRemove, null, ip.getHostAddress());
                                }
                                if (settings.getAutoDeActivateUsers()) {
                                    deactivateUsers(currentUser, ip);
                                    pluginHandler.storeAuditLogs(currentUser.getName(), ip.getHostAddress(), "User Deactivated",
                                            "Deactivate User By Last Login Time using Scheduler.", "Successful Logs");
                                }
                            } catch (InsufficientPrivilegeException t) {
                                LOGGER.debug("Error InsufficientPrivilegeException = " + t.toString());
                            } catch (Throwable t) {
                                LOGGER.debug("Error in task else " + t.getMessage());
                            }

                        }
                    } else if (settings.getAutoDeactivateNeverLoggedInUser() && loginInfo.getLastSuccessfulLoginDate() == null && !skipUserDeactivation) {
                        // Reached only when never-logged-in handling is on and the user has no
                        // login date and no excluded group. Accounts created on or before the
                        // creation cutoff get the same three steps. Example with 30 days: an
                        // account created 31 days ago qualifies, while one created 29 days ago
                        // waits.
                        TimestampedUser timestampedUser = (TimestampedUser) currentUser;
                        long userCreatedTime = timestampedUser.getCreatedDate().getTime();
                        long lastDay = timeMilli - ((settings.getNumberofDaysAfterUserCreation()) * 24 * 60 * 60 * 1000);
                        if (userCreatedTime <= lastDay) {
                            try {
                                if (settings.getEnableAutoAddGroupToUser()) {
                                    UserManagementUtility.addGroupFromExternalDirectoryUser(currentUser.getName(), groupToAdd, ip.getHostAddress());
                                }
                                if (settings.getEnableAutoRemoveFromGroup()) {
                                    UserManagementUtility.removeGroupFromExternalDirectoryUser(currentUser.getName(), true, groupsToRemove, null, ip.getHostAddress());
                                }
                                if (settings.getAutoDeActivateUsers()) {
                                    deactivateUsers(currentUser, ip);
                                    pluginHandler.storeAuditLogs(currentUser.getName(), ip.getHostAddress(), "User Deactivated",
                                            "Deactivate Never Logged-in User using Scheduler.", "Successful Logs");
                                }
                            } catch (InsufficientPrivilegeException t) {
                                LOGGER.debug("Error InsufficientPrivilegeException = " + t.toString());
                            } catch (Throwable t) {
                                LOGGER.debug("Error in task else " + t.getMessage());
                            }

                        }
                    }
                } finally {
                    // both are put back for the next user and for later work on this thread
                    AuthenticatedUserThreadLocal.set(previousUser);
                    currentThread.setContextClassLoader(oldCL);
                }
            }
        }
        // Written only when the loop finishes without an uncaught exception.
        pluginHandler.storeAuditLogs("lanviRio Scheduler", ip.getHostAddress(), "Scheduler End",
                "Scheduler completed for auto-deactivation of users or revocation of application access.", "Successful Logs");

        return true;
    }

    /**
     * Deactivates one user in one of two ways. In a Crowd directory that does not allow
     * UPDATE_USER, it sends the change to the Crowd server's REST API, but only when the read-only
     * Crowd option is on; otherwise nothing happens. In every other directory it may first rename
     * the user with the configured suffix, then saves the user with active set to false through
     * DirectoryManager. Errors are logged or audited, not thrown.
     */
    public void deactivateUsers(User currentUser, InetAddress ip) {
        LOGGER.debug("Deactivation action performed for user: " + currentUser.getName());
        Directory directory = this.crowdDirectoryService.findDirectoryById(currentUser.getDirectoryId());
        Set<OperationType> operation = directory.getAllowedOperations();

        // Crowd directory without update permission: deactivate through the Crowd REST API
        if ((directory.getType()) == DirectoryType.CROWD && !operation.contains(OperationType.UPDATE_USER)) {
            LOGGER.debug("User is from crowd read only directory which have permission to update user : " + currentUser.getName());
            if (settings.getEnableCrowdROUser()) {
                Map<String, String> directoryAttribute = directory.getAttributes();
                // Connection details come from the directory's own attributes. The server URL is
                // joined directly with "rest/usermanagement/1/user", so it needs its trailing
                // slash to form a valid path.
                String applicationName = directoryAttribute.get("application.name");
                String applicationPassword = directoryAttribute.get("application.password");
                String crowdServerUrl = directoryAttribute.get("crowd.server.url");

                try {
                    LOGGER.debug("User : " + currentUser.getName() + " is allowed for deactivate from crowd read only directory");
                    // The user name is URL-encoded as UTF-8 so names with spaces or symbols
                    // survive the query string.
                    URL url = new URL(crowdServerUrl + "rest/usermanagement/1/user?username=" + URLEncoder.encode(currentUser.getName(), "UTF-8"));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("PUT");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept", "application/json");

                    // Basic authentication with the directory's application name and password,
                    // Base64-encoded from UTF-8 bytes.
                    String auth = applicationName + ":" + applicationPassword;
                    String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes("UTF-8"));

                    String authHeaderValue = "Basic " + encodedAuth;

                    connection.setRequestProperty("Authorization", authHeaderValue);
                    connection.setDoOutput(true);
                    // Hand-built JSON with the user's name, email and active set to false.
                    // escapeJson stops quotes and backslashes in those values from breaking the
                    // string.
                    String requestBody = "{\"name\":\"" + escapeJson(currentUser.getName()) + "\",\"active\":false,\"email\":\"" + escapeJson(currentUser.getEmailAddress()) + "\"}";
                    try (OutputStream os = connection.getOutputStream()) {
                        byte[] input = requestBody.getBytes("utf-8");
                        os.write(input, 0, input.length);
                    }
                    // getResponseCode is called twice, but HttpURLConnection keeps the first
                    // response, so the request is not sent again.
                    LOGGER.debug("Response code for user : " + currentUser.getName() + " is : " + connection.getResponseCode());
                    switch (connection.getResponseCode()) {
                        case 204:
                            // 204 means the Crowd server accepted the change. The directory is
                            // then synchronised with that server.
                            crowdDirectoryService.synchroniseDirectory(directory.getId());
                            LOGGER.debug("User " + currentUser.getName() + " has been successfully deactivated");
                            pluginHandler.storeAuditLogs(currentUser.getName(), ip.getHostAddress(), "User Deactivation",
                                    "User Deactivated Successfully.", "successful");
                            break;
                        case 400:
                            LOGGER.error("User " + currentUser.getName() + " is not deactivated due to invalid data.");
                            pluginHandler.storeAuditLogs(currentUser.getName(), ip.getHostAddress(), "User Deactivation",
                                    "Invalid user data. For instance, the usernames provided in the body do not match the URI.", "Error");
                            break;
                        case 403:
                            LOGGER.error("Application is not allowed to deactivate user : " + currentUser.getName());
                            pluginHandler.storeAuditLogs(currentUser.getName(), ip.getHostAddress(), "User Deactivation",
                                    "Failed to deactivate user. This action is not permitted by the application", "Error");
                            break;
                        case 404:
                            LOGGER.error("User or group not found while deactivating user: " + currentUser.getName());
                            pluginHandler.storeAuditLogs(currentUser.getName(), ip.getHostAddress(), "User Deactivation",
                                    "Failed to deactivate user. The user or group could not be found.", "Error");
                            break;
                        default:
                            LOGGER.error("Issue while deactivating user : " + connection.getResponseMessage());
                            pluginHandler.storeAuditLogs(currentUser.getName(), ip.getHostAddress(), "User Deactivation",
                                    "Failed to deactivate user.", "Error");
                            break;
                    }

                } catch (MalformedURLException e) {
                    // Connection and I/O errors are logged per user and do not stop the caller's
                    // loop.
                    LOGGER.error("MailformedURLException for user : " + currentUser.getName() + " is : " + e.getMessage());
                } catch (ProtocolException e) {
                    LOGGER.error("ProtocolException for user : " + currentUser.getName() + " is : " + e.getMessage());
                } catch (IOException e) {
                    LOGGER.error("IOException for user : " + currentUser.getName() + " is : " + e.getMessage());
                }
            }
        } else {
            // Add suffix to username before deactivating it
            if (!Objects.equals(settings.getUsernameSuffix(), "")) {
                // Example: "jdoe" with suffix "_old" becomes "jdoe_old"; an empty suffix skips the
                // rename.
                String newUsername = currentUser.getName() + settings.getUsernameSuffix();

                // Check if username already exists
                boolean isUserAlreadyExists = false;
                try {
                    // A normal return means the new name is taken. Any exception, including the
                    // user-not-found case, leaves the flag false and lets the rename go ahead.
                    directoryManager.findRemoteUserByName(currentUser.getDirectoryId(), newUsername);
                    isUserAlreadyExists = true;
                    LOGGER.debug("Unable to rename user " + currentUser.getName() + " to " + newUsername + " because it already exists.");
                } catch (Exception e) {
                    LOGGER.error("Issue while fetching user " + newUsername + ": " + e.getMessage());
                }

                if (!isUserAlreadyExists) {
                    try {
                        // Add suffix to username
                        directoryManager.renameUser(currentUser.getDirectoryId(), currentUser.getName(), newUsername);
                        LOGGER.debug("The username for user " + currentUser.getName() + " has been updated to: " + newUsername);

                        // adding audit logs
                        pluginHandler.storeAuditLogs(newUsername, ip.getHostAddress(), "Suffix added to username: " + currentUser.getName(),
                                "add suffix to username using Scheduler.", "Successful Logs");

                        // getting user according to new username
                        currentUser = directoryManager.findUserByName(currentUser.getDirectoryId(), newUsername);
                    } catch (Exception e) {
                        // A failed rename is logged, and deactivation still goes ahead below.
                        LOGGER.error("Issue while changing username for user: " + currentUser.getName() + ". Error: " + e.getMessage());
                    }
                }
            }

            // A copy of the user with active set to false is saved to the user's directory. A
            // failure is only logged, so the caller cannot tell the user stayed active.
            UserTemplate user = new UserTemplate(currentUser);
            user.setActive(false);
            try {
                directoryManager.updateUser(directory.getId(), user);
            } catch (Exception e) {
                LOGGER.error("Unable to update user: " + user.getName() + " in directory. Cause : " + e);
            }
        }
    }

    // Escapes backslashes and quotes so the value can be placed inside a JSON string
    private static String escapeJson(String value) {
        // Backslashes are doubled before quotes are escaped; the other order would double the
        // backslashes added for the quotes. Example: a"b\c becomes a\"b\\c. A null value comes
        // back as null.
        return StringUtils.replace(StringUtils.replace(value, "\\", "\\\\"), "\"", "\\\"");
    }

    /**
     * Mails each never-logged-in user the configured template, with $$days$$ and $$username$$
     * filled, through the SMTP server named in settings. Like sendMailBeforeDeactivate, it queues
     * one task per user on a new pool and returns without waiting. Exceptions inside the tasks
     * never reach the caller.
     */
    public void sendMailToNeverLoggedInUsers(ArrayList<User> neverLoggedInUser) {
        LOGGER.debug("Inside sendMailToNeverLoggedInUsers");
        String subject = settings.getMailSubForNeverLoggedInUsers();
        String mailText = settings.getMailTextForNeverLoggedInUsers();
        String mailServer = settings.getMailServerForNeverLoggedIn();
        String numberOfDays = String.valueOf(settings.getNumberofDaysAfterUserCreation());
        List<SMTPMailServer> smtpServers = mailServerManager.getSmtpMailServers();

        SMTPMailServer selectedServer = smtpServers.stream()
                .filter(smtpServer -> smtpServer.getName().equals(mailServer))
                .findFirst()
                .orElse(null);
        ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        for (User user : neverLoggedInUser) {
            // A fresh holder per user, so each task edits only its own copy. $$days$$ is filled on
            // the calling thread and $$username$$ inside the task.
            AtomicReference<String> body = new AtomicReference<>(mailText);
            body.set(StringUtils.replace(body.get(), "$$days$$", numberOfDays));
            executor.submit(() -> {
                ConfluenceUser currentUser = userAccessor.getUserByName(user.getName());
                try {
                    body.set(StringUtils.replace(body.get(), "$$username$$", user.getName()));
                    // Nothing is sent when no server matches the name or the name no longer
                    // resolves to a Confluence user.
                    if (selectedServer != null && currentUser != null) {
                        mailConfig(currentUser.getEmail(), selectedServer, subject, body.get());
                    }
                } catch (MessagingException | MailException e) {
                    LOGGER.debug("Error to send mail : " + e.getMessage());
                    throw new RuntimeException(e);
                }
            });
        }
        executor.shutdown();
    }

    /**
     * Returns a member of the confluence-administrators group who can act as administrator, or
     * null when the group is empty or no member qualifies. Because && binds tighter than ||, a
     * system administrator is returned even when inactive, while a Confluence administrator must
     * also be active.
     */
    public ConfluenceUser getConfluenceAdministrator() {
        // Looks the accessor up from the container by bean name; this local variable shadows the
        // injected field.
        UserAccessor userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");
        List<String> confluenceAdministrators = userAccessor.getMemberNamesAsList(userAccessor.getGroup("confluence-administrators"));

        ConfluenceUser confluenceAdminUser = null;
        if (confluenceAdministrators != null && !confluenceAdministrators.isEmpty()) {
            for (String username : confluenceAdministrators) {
                confluenceAdminUser = userAccessor.getUserByName(username);

                LOGGER.error("Confluence Admin User = " + confluenceAdminUser);
                UserTemplate userTemplate = new UserTemplate(crowdService.getUser(username));

                if (permissionManager.isSystemAdministrator(confluenceAdminUser) ||
                        permissionManager.isConfluenceAdministrator(confluenceAdminUser) &&
                                userTemplate.isActive()) {
                    return confluenceAdminUser;
                }
                LOGGER.debug("Confluence Admin User = " + confluenceAdminUser + " does not have system admin permission or user is deactivated, continue with search...");
            }
        }

        return null;
    }

    /**
     * True only when the user's directory name appears in the list, matched exactly. An empty list
     * returns false, so with the directory filter on and nothing selected, CheckLastLoginTime
     * skips every user.
     */
    public Boolean isUserPresentInDirectory(User user, List<String> selectedDirectories) throws DirectoryNotFoundException {
        Directory userDirectory = directoryManager.findDirectoryById(user.getDirectoryId());

        if (!selectedDirectories.isEmpty()) {
            if (selectedDirectories.contains(userDirectory.getName())) {
                LOGGER.debug("User : " + user.getName() + " is present in selected directory");
                return true;
            } else {
                LOGGER.debug("User : " + user.getName() + " is not present in selected directory");
                return false;
            }
        }
        return false;
    }

    /**
     * Removes the job when the bean is disposed. unschedule already catches its own errors, and
     * anything that still escapes is logged here at debug level.
     */
    @Override
    public void destroy() throws Exception {
        LOGGER.debug("Destroy process initiated: attempting to unschedule job.");
        try{
            unschedule();
        }
        catch(Exception e){
            LOGGER.debug("No JOB exists. Can't unschedule."+e.getMessage());
        }
    }

    /**
     * Called by Spring after all injection, including the field-injected task, so the runner is
     * set before schedule registers it. Schedules at startup when deactivation, group removal or
     * automatically adding groups to users is enabled.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        LOGGER.debug("Initializing properties: checking if auto-scheduling is needed.");
        if (settings.getAutoDeActivateUsers() || settings.getEnableAutoRemoveFromGroup() || settings.getEnableAutoAddGroupToUser()) {
            schedule();
        }
    }
}
