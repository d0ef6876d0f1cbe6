/*
 * Drives the plugin's two scheduled jobs end to end against the test host. An admin form POST
 * stores settings and schedules a job, HostScheduler.runNow fires it at once, and the test then
 * reads user activity, group memberships, the GreenMail inbox and the JSON audit entries kept in
 * the plugin settings. remember() snapshots the settings and whether the prune job existed.
 * restore() removes every user and group made through user() and group(), unschedules the
 * deactivation job, recreates the prune job if a test removed it, and puts the settings back.
 * Users get a backdated last-authentication attribute, so idle-day limits are crossed without
 * waiting.
 */
package confluence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.lanvirio.usermanagement.confluence.common.CommonAuditLogDetails;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;
import com.lanvirio.usermanagement.confluence.scheduler.AuditLogScheduler;
import com.lanvirio.usermanagement.confluence.scheduler.UserDeactivaterScheduler;
import com.google.gson.Gson;

import host.DirectoryServices;
import host.DirectoryStore;
import host.HostPluginLicenseManager;
import host.HostScheduler;
import host.PlatformServices;
import host.Services;
import host.TestHost;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Confluence auto-deactivation job and the audit-log prune job, run on the host's scheduler. */
class ConfluenceJobsTest {

    /**
     * Job ids are the scheduler classes' fully qualified names; the getJobDetails, runNow and
     * unscheduleJob calls below rely on the plugin registering its jobs under these same ids.
     */
    private static final JobId DEACTIVATION = JobId.of(UserDeactivaterScheduler.class.getName());
    private static final JobId PRUNE = JobId.of(AuditLogScheduler.class.getName());
    /**
     * Base path of the plugin's admin actions; auditlogs.action and userdeactivate.action are
     * posted under it.
     */
    private static final String ACTIONS = "/admin/plugins/confluence-user-management/";
    /**
     * Directory id used for the internal directory when creating users and groups; the Crowd
     * directory id is read from the store in remember().
     */
    private static final long INTERNAL = 1;

    private Map<String, Object> savedSettings;
    /**
     * Each entry is {directory id as text, name}, so restore() can remove it from the directory it
     * was made in.
     */
    private final List<String[]> createdUsers = new ArrayList<>();
    private final List<String[]> createdGroups = new ArrayList<>();
    /**
     * Taken before the test runs, so restore() only recreates the prune job when it was scheduled
     * at the start.
     */
    private boolean pruneWasScheduled;
    private UserManagementPluginSettings settings;
    private DirectoryStore store;
    private long crowd;

    @BeforeEach
    void remember() {
        // Reaches the test host before any bean, store or settings lookup below.
        TestHost.host();
        settings = TestHost.bean(UserManagementPluginSettings.class);
        store = DirectoryServices.store();
        crowd = store.crowdDirectoryId();
        savedSettings = TestHost.saveSettings();
        pruneWasScheduled = scheduler().getJobDetails(PRUNE) != null;
    }

    @AfterEach
    void restore() throws Exception {
        // Clears any licence a test installed through ConfluenceServletsBase.licence, and any user
        // left on the thread, so the next test starts with neither.
        HostPluginLicenseManager.setLicense(null);
        AuthenticatedUserThreadLocal.set(null);
        // Unscheduled unconditionally, whether the test scheduled the deactivation job through the
        // form, schedule() or afterPropertiesSet().
        scheduler().unscheduleJob(DEACTIVATION);
        // Only when the job existed at the start and is now gone, as after the last step of
        // adminSetsAutoDeleteAndThePruneJobDropsOldEntriesOnly, which switches auto-delete off.
        if (pruneWasScheduled && scheduler().getJobDetails(PRUNE) == null) {
            // daily again, as at start, without the run three seconds later that schedule() adds
            long day = TimeUnit.DAYS.toMillis(1);
            scheduler().scheduleJob(PRUNE, JobConfig.forJobRunnerKey(JobRunnerKey.of(AuditLogScheduler.class.getName()))
                    .withRunMode(RunMode.RUN_LOCALLY).withSchedule(Schedule.forInterval(day, new Date(System.currentTimeMillis() + day))));
        }
        // Users are removed before groups, so no created group is removed while a created user is
        // still in it.
        for (String[] user : createdUsers) {
            store.removeUser(Long.parseLong(user[0]), user[1]);
        }
        for (String[] group : createdGroups) {
            store.removeGroup(Long.parseLong(group[0]), group[1]);
        }
        // Settings go back last, after the jobs and directory entries are undone.
        TestHost.restoreSettings(savedSettings);
    }

    @Test
    void adminSetsAutoDeleteAndThePruneJobDropsOldEntriesOnly() throws Exception {
        // One entry is 40 days old and one is 2 days old, on either side of the 30-day limit the
        // form sets, so a correct prune keeps exactly the newer one.
        List<String> logs = new ArrayList<>();
        logs.add(entry("i3-old", 40));
        logs.add(entry("i3-new", 2));
        settings.setAuditLogs(logs);

        // One POST both stores the day count and schedules the prune job, as the next two
        // assertions check.
        assertEquals(200, TestHost.post("admin", ACTIONS + "auditlogs.action", Map.of("autoDeleteAuditLogsDetailsSubmitted", "true",
                "autoDeleteAuditLogs", "true", "autoDeleteLogsAfterDays", "30")).statusCode());
        assertEquals(30, settings.getAutoDeleteLogsAfterDays());
        assertNotNull(scheduler().getJobDetails(PRUNE));
        assertNotNull(HostScheduler.runNow(PRUNE));

        List<String> users = settings.getAuditLogs().stream().map(this::user).collect(Collectors.toList());
        assertFalse(users.contains("i3-old"));
        assertTrue(users.contains("i3-new"));
        // Submitting the form writes the admin's own audit entry; it is minutes old, so it
        // survives the prune as well.
        assertTrue(users.contains("admin"), "the admin's switch is audited: " + users);

        // The same form without autoDeleteAuditLogs switches auto-delete off, which removes the
        // job; restore() schedules it again.
        TestHost.post("admin", ACTIONS + "auditlogs.action", Map.of("autoDeleteAuditLogsDetailsSubmitted", "true"));
        assertNull(scheduler().getJobDetails(PRUNE));
    }

    @Test
    void adminSavesTheDeactivationFormAndAPaidRunDeactivatesWarnsAndAudits() throws Exception {
        // people() seeds users at 1200 and 950 idle days. With limitDays 1000 and mailPeriod 100,
        // the 1200-day users are past the limit, while the 950-day user is only warned and stays
        // active.
        people();
        Map<String, String> form = new LinkedHashMap<>();
        form.put("autoDeactivateSubmited", "true");
        form.put("autodeactivatecheck", "true");
        form.put("limitDays", "1000");
        form.put("enableExcludeGroups", "true");
        form.put("excludeGroups", "i3-keep");
        form.put("mailNotification", "true");
        form.put("mailServer", PlatformServices.SMTP_SERVER_NAME);
        form.put("mailPeriod", "100");
        form.put("mailSubject", "I3 notice");
        form.put("emailTemplate", "Hi $$username$$, idle $$days$$ days since $$last_login_date$$: your account will be deactivated soon");
        form.put("enableCrowdROUser", "true");
        form.put("enableAutoAddGroupToUser", "true");
        form.put("autoAddGroups", "i3-inactive");
        form.put("enableAutoRemoveFromGroup", "true");
        form.put("autoRemoveGroups", "i3-active");
        // A 200 together with the stored 1000 days shows that the action read the form.
        assertEquals(200, TestHost.post("admin", ACTIONS + "userdeactivate.action", form).statusCode());
        assertEquals(1000, settings.getNumberOfDays());
        assertNotNull(scheduler().getJobDetails(DEACTIVATION), "the form schedules the job");

        // A valid, paid licence; without one the run changes nobody, as
        // withoutAPluginLicenceTheJobChangesNobody shows.
        ConfluenceServletsBase.licence(true, false);
        assertNotNull(HostScheduler.runNow(DEACTIVATION));

        // i3old and i3remote are deactivated. i3keep is spared by the excluded group i3-keep,
        // i3boss stays active although no exclude group covers confluence-administrators, and
        // i3warn is under the limit.
        assertFalse(active("i3old"));
        assertFalse(active("i3remote"), "the read-only Crowd user is deactivated over REST");
        assertTrue(active("i3keep"));
        assertTrue(active("i3boss"));
        assertTrue(active("i3warn"));
        // Deactivation also removed i3-active (auto-remove) and added i3-inactive (auto-add), in
        // both directories.
        assertEquals(List.of("confluence-users", "i3-inactive"), store.groupNames("i3old"));
        assertEquals(List.of("confluence-users", "i3-inactive"), store.groupNames("i3remote"));
        assertTrue(store.groupNames("i3warn").contains("i3-active"));

        // mailTo polls, because the job sends its mails on other threads.
        String warning = mailTo("i3warn@example.com");
        assertTrue(warning.contains("Hi i3warn, idle 950 days") && warning.contains("will be deactivated soon"), warning);
        String notice = mailTo("i3old@example.com");
        assertTrue(notice.contains("idle 1000 days") && notice.contains("is set to be deactivated"), notice);

        List<String> audit = settings.getAuditLogs();
        assertTrue(has(audit, "lanviRio Scheduler", "Scheduler Start") && has(audit, "lanviRio Scheduler", "Scheduler End"));
        assertTrue(has(audit, "i3old", "User Deactivated") && has(audit, "i3remote", "User Deactivated"));
        assertTrue(has(audit, "i3remote", "User Deactivation"), "the REST call answered 204");
        assertFalse(has(audit, "i3keep", "User Deactivated") || has(audit, "i3boss", "User Deactivated"));
    }

    @Test
    void withoutAPluginLicenceTheJobChangesNobody() throws Exception {
        people();
        // The settings are written directly rather than through the form, so nothing schedules the
        // job until schedule() is called below.
        deactivationSettings();
        // The mail and audit counts are taken before the run, so any mail or entry the run adds
        // shows up as a difference.
        int mails = PlatformServices.greenMail().getReceivedMessages().length;
        int entries = settings.getAuditLogs().size();
        TestHost.bean(UserDeactivaterScheduler.class).schedule();

        assertNotNull(HostScheduler.runNow(DEACTIVATION));
        // Without a licence, a direct call reports false; runNow only has to return a result.
        assertFalse(TestHost.bean(UserDeactivaterScheduler.class).CheckLastLoginTime());
        for (String name : List.of("i3old", "i3remote", "i3warn", "i3keep", "i3boss")) {
            assertTrue(active(name), name);
        }
        assertTrue(store.groupNames("i3old").contains("i3-active"));
        assertEquals(entries, settings.getAuditLogs().size());
        // Gives a mail sent on another thread time to arrive before the count is compared.
        Thread.sleep(300);
        assertEquals(mails, PlatformServices.greenMail().getReceivedMessages().length);
    }

    @Test
    void startupSchedulesWhenOnlyGroupAddingIsOn() throws Exception {
        // afterPropertiesSet() decides from the settings flags whether to schedule the job, as at
        // plugin start.
        UserDeactivaterScheduler job = TestHost.bean(UserDeactivaterScheduler.class);
        settings.setAutoDeActivateUsers(false);
        settings.setEnableAutoRemoveFromGroup(false);
        settings.setEnableAutoAddGroupToUser(false);
        // Only the login rule's add-groups-to-inactive flag is on, and that flag alone does not
        // schedule the job.
        settings.setAddGroupsToInactive(true);
        job.afterPropertiesSet();
        assertNull(scheduler().getJobDetails(DEACTIVATION), "the login-rule flag does not start the job");

        // The auto-add-group flag alone is enough to schedule the job; unschedule() then removes
        // it again.
        settings.setEnableAutoAddGroupToUser(true);
        job.afterPropertiesSet();
        assertNotNull(scheduler().getJobDetails(DEACTIVATION));
        job.unschedule();
        assertNull(scheduler().getJobDetails(DEACTIVATION));
    }

    @Test
    void licenceLimitAlertIsMailedToTheSelectedAdmins() throws Exception {
        // Starts from the deactivation settings, then switches off deactivation and mail, so only
        // the licence-limit alert can act.
        deactivationSettings();
        settings.setAutoDeActivateUsers(false);
        settings.setMailNotification(false);
        settings.setEnableLicenseLimitAlert(true);
        // A limit of 1 is below the registered user count, so the alert condition holds.
        settings.setUserLicenseLimit("1");
        settings.setSelectedAdminUserList(new ArrayList<>(List.of("i3alert@example.com")));
        ConfluenceServletsBase.licence(true, false);
        UserDeactivaterScheduler job = TestHost.bean(UserDeactivaterScheduler.class);

        // A server name that matches no configured mail server: the run must still report true and
        // send nothing.
        settings.setMailServerForLicenseAlert("I3 no such server");
        assertTrue(job.CheckLastLoginTime(), "an unknown alert server skips the alert, not the run");
        assertNull(AuthenticatedUserThreadLocal.get(), "the run gives the thread back without its administrator");

        settings.setMailServerForLicenseAlert(PlatformServices.SMTP_SERVER_NAME);
        assertTrue(job.CheckLastLoginTime());
        String alert = mailTo("i3alert@example.com");
        // The expected count is read from the same UserChecker bean, so the number in the mail can
        // be compared exactly.
        int count = TestHost.bean(com.atlassian.confluence.util.UserChecker.class).getNumberOfRegisteredUsers();
        assertTrue(alert.startsWith("Action Required: Confluence License Limit Exceeded"), alert);
        assertTrue(alert.contains("user count: <b>" + count + "</b>") && alert.contains("set in app: <b>1</b>"), alert);
    }

    /** Settings the deactivation form would store, written straight to the settings. */
    private void deactivationSettings() {
        settings.setAutoDeActivateUsers(true);
        settings.setNumberOfDays(1000);
        settings.setEnableExcludeGroups(true);
        settings.setExcludeGroups(new ArrayList<>(List.of("i3-keep")));
        settings.setMailNotification(true);
        settings.setMailServer(PlatformServices.SMTP_SERVER_NAME);
        // The mail period is stored as text, unlike the day count.
        settings.setMailPeriod("100");
        settings.setEnableCrowdROUser(true);
        settings.setEnableAutoRemoveFromGroup(true);
        settings.setAutoRemoveGroups(new ArrayList<>(List.of("i3-active")));
    }

    /** Users past 1000 idle days (one excluded, one admin, one in the read-only Crowd directory) and one at 950. */
    private void people() throws Exception {
        // i3-active and i3-inactive exist in both directories, so the Crowd user's memberships and
        // group moves have a target there; i3-keep exists only internally.
        group(INTERNAL, "i3-keep");
        group(INTERNAL, "i3-active");
        group(INTERNAL, "i3-inactive");
        group(crowd, "i3-active");
        group(crowd, "i3-inactive");
        user(INTERNAL, "i3old", 1200, "confluence-users", "i3-active");
        user(INTERNAL, "i3keep", 1200, "confluence-users", "i3-keep");
        user(INTERNAL, "i3boss", 1200, "confluence-administrators");
        user(INTERNAL, "i3warn", 950, "confluence-users", "i3-active");
        user(crowd, "i3remote", 1200, "confluence-users", "i3-active");
    }

    private void group(long directory, String name) throws Exception {
        store.addGroup(directory, name);
        // Recorded right after creation, so restore() removes the group even if a later step
        // throws.
        createdGroups.add(new String[] {String.valueOf(directory), name});
    }

    private void user(long directory, String name, int idleDays, String... groups) throws Exception {
        // The password is the user's name (third argument to addUser); the mail address is the
        // name at example.com.
        UserTemplate template = new UserTemplate(name, directory);
        template.setEmailAddress(name + "@example.com");
        template.setDisplayName(name);
        template.setActive(true);
        store.addUser(directory, template, name);
        // Recorded before the attribute and memberships are set, so a failure there still leaves
        // the user on the cleanup list.
        createdUsers.add(new String[] {String.valueOf(directory), name});
        // Last authentication is stored as epoch milliseconds; for example, 1200 idle days is now
        // minus 103,680,000,000 ms.
        store.setUserAttribute(directory, name, DirectoryStore.LAST_AUTHENTICATED,
                String.valueOf(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(idleDays)));
        for (String group : groups) {
            store.addMembership(directory, name, group);
        }
    }

    private boolean active(String name) {
        return store.user(name).isActive();
    }

    private static SchedulerService scheduler() {
        return Services.get(SchedulerService.class);
    }

    /**
     * Builds a JSON entry in the plugin's CommonAuditLogDetails shape, dated daysAgo days back;
     * the prune job is expected to judge age by this date.
     */
    private static String entry(String user, int daysAgo) {
        CommonAuditLogDetails details = new CommonAuditLogDetails();
        details.setUsername(user);
        details.setAction("I3 entry");
        details.setDescription("written " + daysAgo + " days ago");
        details.setIpAddress("127.0.0.1");
        details.setStatus("successful");
        // SimpleDateFormat uses the JVM's default locale and time zone, so the month name and zone
        // follow the machine the test runs on.
        details.setDateAndTime(new SimpleDateFormat("dd MMM yyyy HH:mm:ss z")
                .format(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo))));
        return new Gson().toJson(details);
    }

    private String user(String json) {
        return new Gson().fromJson(json, CommonAuditLogDetails.class).getUsername();
    }

    /**
     * Parses each stored JSON entry and matches on exact equality of both the username and the
     * action.
     */
    private static boolean has(List<String> audit, String user, String action) {
        Gson gson = new Gson();
        return audit.stream().map(e -> gson.fromJson(e, CommonAuditLogDetails.class))
                .anyMatch(e -> e.getUsername().equals(user) && e.getAction().equals(action));
    }

    /** The body of the mail the SMTP server received for this address (the jobs send on their own threads). */
    private static String mailTo(String address) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable.
        String[] body = new String[1];
        // waitFor repeats the search until a mail for the address has arrived.
        TestHost.waitFor(() -> {
            for (MimeMessage message : PlatformServices.greenMail().getReceivedMessages()) {
                // Only the first recipient of each message is compared, and the first match wins.
                if (message.getAllRecipients()[0].toString().equals(address)) {
                    // The subject comes first, so callers can check the subject with startsWith
                    // and the body with contains.
                    body[0] = message.getSubject() + "\n" + GreenMailUtil.getBody(message);
                    return true;
                }
            }
            return false;
        });
        return body[0];
    }
}
