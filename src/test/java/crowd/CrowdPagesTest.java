/*
 * Tests the plug-in's /crowd pages, its two scheduled jobs and its sign-in handling on a running
 * host. Requests sent as admin show which pages the licence check refuses. The code behind that
 * check is then reached directly through host beans and modules, through reflection into private
 * methods, and through HostScheduler's private job and runner maps. After each test, the users
 * made with user() are removed, both jobs are unscheduled and the saved settings are written back.
 */
package crowd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.usermanagement.actions.BulkUserManagementAction;
import com.lanvirio.usermanagement.actions.TroubleshootingAction;
import com.lanvirio.usermanagement.actions.UserDashboardAction;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginCommonConstants;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginHandler;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;
import com.lanvirio.usermanagement.scheduler.AuditLogScheduler;
import com.lanvirio.usermanagement.scheduler.AuditLogTask;
import com.lanvirio.usermanagement.scheduler.UserDeactivateService;
import com.lanvirio.usermanagement.scheduler.UserDeactivateTask;
import com.lanvirio.usermanagement.utils.CommonUserUtils;

import host.DirectoryServices;
import host.Host;
import host.HostScheduler;
import host.Services;
import host.TestHost;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Crowd pages, schedules and login filter, driven at /crowd as a signed-in admin would. */
class CrowdPagesTest {

    /**
     * The page names are appended to this servlet prefix.
     */
    private static final String PAGES = "/crowd/plugins/servlet/usermanagement/";
    private static final String DIRECTORY_NAME = "Confluence Internal Directory";
    /**
     * The job ids are the task class names, the keys under which the scheduler holds these jobs.
     */
    private static final JobId DEACTIVATION_JOB = JobId.of(UserDeactivateTask.class.getName());
    private static final JobId PRUNE_JOB = JobId.of(AuditLogTask.class.getName());

    /**
     * Names made by user(). tearDown removes them from the test directory.
     */
    private final List<String> users = new ArrayList<>();
    private Map<String, Object> savedSettings;
    private UserManagementPluginSettings settings;

    @BeforeEach
    void setUp() {
        settings = TestHost.bean(UserManagementPluginSettings.class);
        savedSettings = TestHost.saveSettings();
    }

    @AfterEach
    void tearDown() throws Exception {
        // Both jobs are unscheduled whatever the test did, so no schedule outlives the test.
        Services.get(SchedulerService.class).unscheduleJob(DEACTIVATION_JOB);
        Services.get(SchedulerService.class).unscheduleJob(PRUNE_JOB);
        for (String user : users) {
            DirectoryServices.store().removeUser(CrowdUserRulesTest.DIRECTORY, user);
        }
        // The settings come back last, after the users are gone.
        TestHost.restoreSettings(savedSettings);
    }

    @Test
    void bulkPageStopsAtTheLicenceAndListsAFilteredSecondPageBehindIt() throws Exception {
        // Saved so the test can show that refused submissions do not store their start date.
        String start = settings.getStart_date_lastLoginTime();
        for (String page : List.of("configure", "importexport", "groupmanagement")) {
            // Each page gets a submission with a start date and must answer 403 with an empty
            // body.
            HttpResponse<String> refused = TestHost.get("admin", PAGES + page + "?submitted=true&start_date_lastLoginTime=2001-01-01");
            assertEquals(403, refused.statusCode(), page);
            assertEquals("", refused.body(), page);
        }
        assertEquals(start, settings.getStart_date_lastLoginTime());

        // An extra group for the filter. The finally block removes it even when an assertion
        // fails.
        DirectoryServices.store().addGroup(CrowdUserRulesTest.DIRECTORY, "i6c-two");
        try {
            // The arguments are name, days since last login (null means never), the active flag
            // and the groups.
            user("i6c-a", 10L, true, "developers");
            user("i6c-b", 20L, true, "i6c-two");
            user("i6c-c", null, true, "i6c-two");
            user("i6c-off", 5L, false, "developers");
            user("i6c-out", 15L, true, "marketing");
            // What doGet lists for status "active", the internal directory and two groups, sorted by last login; 2 a page.
            List<UserTemplate> listed = TestHost.bean(CommonUserUtils.class).getAllUsersWithGroups("", true, List.of("developers", "i6c-two"),
                    true, CrowdUserRulesTest.DIRECTORY, 0, true, true, "1970-01-01", LocalDate.now().toString(), "bothUser");
            // i6c-off is dropped as inactive, and i6c-out because it belongs to neither group.
            // alice comes from the host's seed. The order puts 10 days before 20 days and the
            // never-signed-in i6c-c last.
            assertEquals(List.of("alice", "i6c-a", "i6c-b", "i6c-c"), listed.stream().map(UserTemplate::getName).toList());
            // A date range in which no matching user signed in lists nobody, for every status.
            CommonUserUtils utils = TestHost.bean(CommonUserUtils.class);
            assertEquals(List.of(), utils.getAllUsersWithAllUserCase("i6c-none", false, false, 0L, "2001-01-01", LocalDate.now().toString(), 0, "bothUser"));
            assertEquals(List.of(), utils.getAllUsers("i6c-none", false, false, 0L, 0, true, true, "2001-01-01", LocalDate.now().toString(), "bothUser"));
            BulkUserManagementAction action = Host.module(BulkUserManagementAction.class);
            // Sets up the action before its pagination helpers are used.
            action.initialiseUserManagement();
            // With start 2 and end 4 over the four listed users, the slice is indices 2 and 3,
            // which are i6c-b and i6c-c.
            List<UserTemplate> second = action.getSelectedUsersForPagination(listed, 2, 4);
            // Last-login details for the same slice, keyed by user name.
            Map<String, String> logins = action.getUsersLoginDetails(listed, 2, 4);
            assertEquals(List.of("i6c-b", "i6c-c"), second.stream().map(UserTemplate::getName).toList());
            assertEquals(Set.of("i6c-b", "i6c-c"), logins.keySet());

            // The private base view model. Adding the keys doGet would add reproduces page 2 of 2,
            // without going through the licence check.
            Method config = BulkUserManagementAction.class.getDeclaredMethod("initializeBUMConfig");
            config.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, Object> shown = (Map<String, Object>) config.invoke(action);
            shown.putAll(Map.of("currentPageUsersList", second, "getUserDetails", logins, "userFilter", "active", "selectedDirectory", DIRECTORY_NAME,
                    "groupSearchList", List.of("developers", "i6c-two"), "numberOfPagesList", List.of("1", "2"), "selectedPage", 2, "userPerPage", 2));
            StringWriter page = new StringWriter();
            TestHost.bean(TemplateRenderer.class).render("/templates/bulkUserManagement.vm", shown, page);
            String html = page.toString();
            // The cells come in this order. A null last login shows as "Never Logged In", and the
            // group cell ends with a space.
            assertTrue(html.contains("<td>i6c-c</td>\n<td>i6c-c Tester</td>\n<td>i6c-c@example.com</td>\n<td>Active</td>\n<td>" + DIRECTORY_NAME
                    + "</td>\n<td>i6c-two </td>\n<td>Never Logged In</td>"), html);
            assertTrue(html.contains("<td>i6c-b</td>") && !html.contains("<td>alice</td>"), html);
            // The link to page 1 carries startIndex 0 and endIndex 2. It also carries every
            // filter, with the groups sent both as one comma list and as repeated groupSearchKey
            // values.
            assertTrue(html.contains("/configure?startIndex=0&endIndex=2&userPerPage=2&userFilter=active&searchUser=&loginBasedFilter=bothUser&selectedDirectory="
                    + DIRECTORY_NAME + "&selectedGroups=developers,i6c-two&groupSearchKey=developers&groupSearchKey=i6c-two\">1</a>"), html);
            // The audit link carries its filter values URL-encoded: %20 is a space.
            assertTrue(html.contains("/auditlogsexport?action=All%20Actions&status=All%20Status&period=All%20Days\">Download audit logs (CSV)</a>"), html);
        } finally {
            DirectoryServices.store().removeGroup(CrowdUserRulesTest.DIRECTORY, "i6c-two");
        }
    }

    @Test
    void troubleshootingStopsAtTheLicenceAndItsAuditLinkDownloadsTheEntries() throws Exception {
        // Served through the host, the page is refused with an empty body.
        HttpResponse<String> refused = TestHost.get("admin", PAGES + "troubleshooting");
        assertEquals(403, refused.statusCode());
        assertEquals("", refused.body());

        UserManagementPluginHandler handler = TestHost.bean(UserManagementPluginHandler.class);
        // Arguments are user, IP, action, detail and status. These become the CSV columns after
        // the date.
        handler.storeAuditLogs("admin", "10.0.0.3", "I6C Check", "first entry", "Success");
        handler.storeAuditLogs("alice", "10.0.0.4", "I6C Other", "second entry", "Error");
        StringWriter page = new StringWriter();
        // The template is rendered directly from the action's config, which bypasses the licence
        // check.
        TestHost.bean(TemplateRenderer.class).render("/templates/troubleshooting.vm", Host.module(TroubleshootingAction.class).initializeTroubleshootingConfig(), page);
        // The page links within its context path: /crowd when the host serves it.
        Matcher link = Pattern.compile("href=\"" + Pattern.quote(TestHost.host().url()) + "([^\"]*)\">Download audit logs").matcher(page.toString());
        assertTrue(link.find(), page.toString());
        // The link's path after the host URL is fetched under /crowd. The date column before the
        // IP varies, so it is left out of the match.
        String csv = TestHost.get("admin", "/crowd" + link.group(1)).body();
        assertTrue(csv.contains(",10.0.0.3,I6C Check,first entry,Success\n") && csv.contains(",10.0.0.4,I6C Other,second entry,Error\n"), csv);
    }

    @Test
    void premiumRendersForAdminsOnly() throws Exception {
        HttpResponse<String> page = TestHost.get("admin", PAGES + "premium");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("<h1>Premium features</h1>"));
        // The page links to the configure page under the host's /crowd path.
        assertTrue(page.body().contains("href=\"" + TestHost.host().url() + "/crowd/plugins/servlet/usermanagement/configure\""));
        HttpResponse<String> alice = TestHost.get("alice", PAGES + "premium");
        // A non-admin is redirected instead of shown the page.
        assertEquals(302, alice.statusCode());
    }

    @Test
    void dashboardStopsAtTheLicenceAndCountsUsersBehindIt() throws Exception {
        // Saved so the test can show that the refused POST does not store 45 days.
        String before = settings.getNoOfDaysForUsersDashboard();
        // The licence-verification page to which the refused requests redirect.
        String verify = TestHost.host().url() + "/crowd/plugins/servlet/crowd-user-molicense/doverify";
        HttpResponse<String> get = TestHost.get("admin", PAGES + "dashboard");
        assertEquals(302, get.statusCode());
        assertEquals(verify, get.headers().firstValue("Location").orElse(""));
        HttpResponse<String> post = TestHost.post("admin", PAGES + "dashboard", Map.of("noOfDaysSubmitted", "true", "noOfDays", "45"));
        assertEquals(verify, post.headers().firstValue("Location").orElse(""));
        assertEquals(before, settings.getNoOfDaysForUsersDashboard());
        HttpResponse<String> alice = TestHost.get("alice", PAGES + "dashboard");
        // A non-admin is sent to the /crowd root instead.
        assertEquals(TestHost.host().url() + "/crowd", alice.headers().firstValue("Location").orElse(""));

        // Behind the check: the counts of the dashboard the host serves, before and after four users come in.
        settings.setNoOfDaysForUsersDashboard("60");
        // The figures are strings. Only their increase is checked, so the host's seeded users do
        // not matter.
        Map<String, Object> earlier = dashboard();
        user("i6d-recent", 45L, true);
        user("i6d-idle", 100L, true);
        user("i6d-never", null, true);
        user("i6d-off", 10L, false);
        Map<String, Object> later = dashboard();
        // With 60 days, i6d-recent (45 days) counts as logged-in active and i6d-never as
        // never-logged-in active, so activeUsers rises by 2. i6d-idle (100 days) is the one
        // inactive user, and i6d-off is the one deactivated user.
        Map.of("totalUsers", 4, "activatedUsers", 3, "deactivatedUsers", 1, "activeUsers", 2, "loggedInActiveUsers", 1,
                "neverLoggedInActiveUsers", 1, "inactiveUsers", 1, "licensedActiveUsers", 2, "licensedInactiveUsers", 1,
                "neverLoggedInUsers", 1).forEach((count, added) ->
                assertEquals(Integer.parseInt((String) earlier.get(count)) + added, Integer.parseInt((String) later.get(count)), count));
        // Each list is a string whose entries begin with a quote, the name and a semicolon.
        assertTrue(((String) later.get("inactiveUsersList")).contains("\"i6d-idle;"), (String) later.get("inactiveUsersList"));
        assertTrue(((String) later.get("loggedInActiveUsersList")).contains("\"i6d-recent;"), (String) later.get("loggedInActiveUsersList"));
        assertTrue(((String) later.get("deactivatedUsersList")).contains("\"i6d-off;"), (String) later.get("deactivatedUsersList"));
        JSONObject countsEarlier = new JSONObject((String) earlier.get("userStatusCounts"));
        JSONObject countsLater = new JSONObject((String) later.get("userStatusCounts"));
        // Per interval, among the three activated users: i6d-never counts as active at every
        // interval, i6d-recent from 60 days and i6d-idle at 120. That gives 1, 1, 1, 2, 3. The
        // inactive count is the remainder of the three, and i6d-off is in neither count.
        int[] intervals = {5, 15, 30, 60, 120};
        int[] active = {1, 1, 1, 2, 3};
        for (int i = 0; i < intervals.length; i++) {
            String days = String.valueOf(intervals[i]);
            assertEquals(countsEarlier.getJSONObject("activeCounts").getInt(days) + active[i], countsLater.getJSONObject("activeCounts").getInt(days), days);
            assertEquals(countsEarlier.getJSONObject("inactiveCounts").getInt(days) + 3 - active[i], countsLater.getJSONObject("inactiveCounts").getInt(days), days);
        }
    }

    /** The first-run time of the job as the host's scheduler holds it. */
    private static Date firstRun(JobId job) throws Exception {
        // Reads the scheduler's private job map keyed by JobId. Each entry holds its JobConfig in
        // a field named config, and the job must be scheduled.
        Field jobs = HostScheduler.class.getDeclaredField("jobs");
        jobs.setAccessible(true);
        Object scheduled = ((Map<?, ?>) jobs.get(Services.get(SchedulerService.class))).get(job);
        Field config = scheduled.getClass().getDeclaredField("config");
        config.setAccessible(true);
        return ((JobConfig) config.get(scheduled)).getSchedule().getFirstRunTime();
    }

    /** The dashboard's figures as doGet hands them to its view, after the licence check. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> dashboard() throws Exception {
        // Called with a null request and response. UserDetails runs first so that the map
        // initializeConfig returns carries the figures it computed.
        Method details = UserDashboardAction.class.getDeclaredMethod("UserDetails", HttpServletRequest.class, HttpServletResponse.class);
        Method config = UserDashboardAction.class.getDeclaredMethod("initializeConfig");
        details.setAccessible(true);
        config.setAccessible(true);
        UserDashboardAction action = Host.module(UserDashboardAction.class);
        details.invoke(action, null, null);
        return (Map<String, Object>) config.invoke(action);
    }

    @Test
    void deactivationSettingsSaveAndScheduleOrUnschedule() throws Exception {
        // Saves reActivateUser, and the re-rendered page shows the box checked.
        HttpResponse<String> rules = TestHost.post("admin", PAGES + "userdeactivate", Map.of("autoActivateSubmited", "true", "reActivateUser", "true"));
        assertEquals(200, rules.statusCode());
        assertTrue(settings.getReActivateUser());
        assertTrue(rules.body().contains("name=\"reActivateUser\" value=\"true\" checked"));

        // Built by hand because excludeUsers and groupSearchKey repeat, which a Map cannot hold.
        // The repeats are appended after the encoded map.
        HttpResponse<String> on = TestHost.send("admin", HttpRequest.newBuilder(URI.create(TestHost.host().url() + PAGES + "userdeactivate"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(TestHost.form(Map.of("autoDeactivateSubmitted", "true",
                        "actionOnUser", "removeGroupsAndAutoDeactivate", "limitDays", "90", "mailPeriod", "5", "mailNotification", "true",
                        "refreshInterval", "weekly")) + "&excludeUsers=alice&excludeUsers=bob&groupSearchKey=marketing&groupSearchKey=developers")));
        assertEquals(200, on.statusCode());
        assertEquals("removeGroupsAndAutoDeactivate", settings.getActionOnUser());
        // limitDays is stored as the number of days. Both lists keep the order in which they were
        // posted.
        assertEquals(90, settings.getNumberOfDays());
        assertEquals("5", settings.getMailPeriod());
        assertEquals(List.of("alice", "bob"), settings.getExcludeUsersList());
        assertEquals(List.of("marketing", "developers"), settings.getGroupsToRemoveList());
        assertNotNull(Services.get(SchedulerService.class).getJobDetails(DEACTIVATION_JOB));
        assertNotNull(settings.getNextScheduledRunTime());
        // The page shows the next run time to the minute, in this format.
        String next = new SimpleDateFormat("dd MMM yyyy HH:mm").format(settings.getNextScheduledRunTime());
        assertTrue(on.body().contains("<span id=\"nextScheduledRunTime\">" + next), on.body());
        assertTrue(on.body().contains("<option value=\"alice\" selected>") && on.body().contains("<option value=\"bob\" selected>"));
        assertTrue(on.body().contains("<option value=\"marketing\" selected>") && on.body().contains("<option value=\"developers\" selected>"));
        // The page shown on GET stops at the licence check: nothing is rendered.
        HttpResponse<String> get = TestHost.get("admin", PAGES + "userdeactivate");
        assertEquals(403, get.statusCode());
        assertEquals("", get.body());

        // The action "none" removes the job, and the page says it is not scheduled.
        HttpResponse<String> off = TestHost.post("admin", PAGES + "userdeactivate", Map.of("autoDeactivateSubmitted", "true", "actionOnUser", "none"));
        assertEquals(200, off.statusCode());
        assertNull(Services.get(SchedulerService.class).getJobDetails(DEACTIVATION_JOB));
        assertTrue(off.body().contains("Not Scheduled"));
    }

    @Test
    void deactivationScheduleRegistersAndItsTaskStopsAtTheLicence() throws Exception {
        // The user's last login is 1500 days ago, far past the 30-day limit set below.
        user("i6a-idle", 1500L, true);
        settings.setActionOnUser("autoDeactivateUser");
        settings.setNumberOfDays(30);
        // Both run times are cleared, so the time waited for below is the one that scheduling
        // sets.
        settings.setLastSchedulerRunTime(null);
        settings.setNextScheduledRunTime(null);
        // Scheduling sets the next run time outside this call, hence the wait.
        TestHost.bean(UserDeactivateService.class).afterPropertiesSet();
        TestHost.waitFor(() -> settings.getNextScheduledRunTime() != null);
        assertTrue(Services.get(SchedulerService.class).getJobDetails(DEACTIVATION_JOB).isRunnable());
        // The job first runs one interval from now, when the settings say it will.
        assertEquals(settings.getNextScheduledRunTime(), firstRun(DEACTIVATION_JOB));

        // The run reports success even though the licence check stops it. The user stays active
        // and no last run time is stamped.
        assertEquals(JobRunnerResponse.success(), HostScheduler.runNow(DEACTIVATION_JOB));
        assertTrue(CrowdUserRulesTest.active("i6a-idle"), "the licence check stops the run");
        assertNull(settings.getLastSchedulerRunTime());
    }

    @Test
    void pruneScheduleStopsAtTheLicenceAndItsTaskPrunesBehindIt() throws Exception {
        // The Confluence prune shares these settings: it must not run while this test plants an old entry.
        var confluencePrune = TestHost.bean(com.lanvirio.usermanagement.confluence.scheduler.AuditLogScheduler.class);
        // Remembers whether the other prune job existed, so it can be scheduled again at the end.
        boolean confluencePruneScheduled = Services.get(SchedulerService.class).getJobDetails(JobId.of(com.lanvirio.usermanagement.confluence.scheduler.AuditLogScheduler.class.getName())) != null;
        confluencePrune.unschedule(false);
        settings.setAutoDeleteAuditLogs(true);
        // Entries older than one day are pruned.
        settings.setAutoDeleteLogsAfterDays(1);
        TestHost.bean(UserManagementPluginHandler.class).storeAuditLogs("admin", "127.0.0.1", "i6a old entry", "older than a day", "Success");
        List<String> logs = settings.getAuditLogs();
        // A time 30 days ago in the stored date format replaces the newest entry's dateAndTime,
        // which makes that entry old.
        String old = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z").format(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30)));
        logs.set(logs.size() - 1, new JSONObject(logs.get(logs.size() - 1)).put("dateAndTime", old).toString());
        settings.setAuditLogs(logs);
        // The audit log gains an "enabled" entry when scheduling finishes. Counting those entries
        // now lets the wait below detect the new one.
        long enabled = settings.getAuditLogs().stream().filter(e -> e.contains("Auto-delete logs scheduler enabled (Daily)")).count();
        TestHost.bean(AuditLogScheduler.class).afterPropertiesSet();
        TestHost.waitFor(() -> settings.getAuditLogs().stream().filter(e -> e.contains("Auto-delete logs scheduler enabled (Daily)")).count() > enabled);
        assertNotNull(Services.get(SchedulerService.class).getJobDetails(PRUNE_JOB));
        // The next run is stored in the global settings as epoch milliseconds in a string, and it
        // must equal the job's first run.
        String next = (String) Services.get(PluginSettingsFactory.class).createGlobalSettings().get(UserManagementPluginCommonConstants.AUDIT_LOG_NEXT_RUN_TIME.getKey());
        assertEquals(new Date(Long.parseLong(next)), firstRun(PRUNE_JOB));

        assertEquals(JobRunnerResponse.success(), HostScheduler.runNow(PRUNE_JOB));
        assertTrue(settings.getAuditLogs().stream().anyMatch(e -> e.contains("i6a old entry")), "the licence check stops the prune");
        assertNotNull(settings.getLastRunTime(), "the first run is stamped before the licence check");

        // Behind the check: the task's prune drops what is older than the days, then keeps the newest it may retain.
        Field runners = HostScheduler.class.getDeclaredField("runners");
        runners.setAccessible(true);
        AuditLogTask task = (AuditLogTask) ((Map<?, ?>) runners.get(Services.get(SchedulerService.class))).get(JobRunnerKey.of(AuditLogTask.class.getName()));
        // The expected result after pruning: every entry except the planted one, in the same
        // order.
        List<String> young = settings.getAuditLogs().stream().filter(e -> !e.contains("i6a old entry")).toList();
        task.deleteAuditLogs();
        assertEquals(young, settings.getAuditLogs());
        // Keeping 2 entries leaves the last two of the list.
        Services.get(PluginSettingsFactory.class).createGlobalSettings().put(UserManagementPluginCommonConstants.AUDIT_LOG_ENTRIES_TO_RETAIN.getKey(), "2");
        task.deleteAuditLogs();
        assertEquals(young.subList(young.size() - 2, young.size()), settings.getAuditLogs());

        // Removing the job here is checked. The other prune job is rescheduled only if it existed
        // before.
        TestHost.bean(AuditLogScheduler.class).unschedule();
        assertNull(Services.get(SchedulerService.class).getJobDetails(PRUNE_JOB));
        if (confluencePruneScheduled) {
            confluencePrune.schedule(false);
        }
    }

    @Test
    void inactiveUserSigningInIsReactivatedWhenTheSettingIsOn() throws Exception {
        // The password equals the user name, as the successful sign-in below shows. With
        // reactivation off, even the right password gets 401.
        user("i6a-sleeper", 400L, false);
        settings.setReActivateUser(false);
        assertEquals(401, signIn("i6a-sleeper", "i6a-sleeper").statusCode());
        assertFalse(CrowdUserRulesTest.active("i6a-sleeper"));

        settings.setReActivateUser(true);
        // A reactivated user is also put into the listed groups.
        settings.setAddGroupsToInactive(true);
        settings.setAddGroups(new ArrayList<>(List.of("developers")));
        assertEquals(401, signIn("i6a-sleeper", "wrong").statusCode());
        // A failed sign-in is checked before the successful one, and the user stays inactive.
        assertFalse(CrowdUserRulesTest.active("i6a-sleeper"), "a wrong password changes nothing");

        HttpResponse<String> login = signIn("i6a-sleeper", "i6a-sleeper");
        assertEquals(200, login.statusCode());
        assertTrue(CrowdUserRulesTest.active("i6a-sleeper"));
        assertTrue(DirectoryServices.store().isDirectMember(CrowdUserRulesTest.DIRECTORY, "i6a-sleeper", "developers"));
        assertTrue(settings.getAuditLogs().stream().anyMatch(e -> e.contains("i6a-sleeper") && e.contains("was automatically reactivated")));

        DirectoryServices.store().setActive(CrowdUserRulesTest.DIRECTORY, "i6a-sleeper", false);
        // The XML authentication endpoint, called with no user session, also reactivates the user.
        HttpResponse<String> xml = TestHost.send(null, HttpRequest.newBuilder(URI.create(TestHost.host().url()
                        + "/crowd/rest/usermanagement/1/authentication?username=i6a-sleeper"))
                .header("Content-Type", "application/xml")
                .POST(HttpRequest.BodyPublishers.ofString("<?xml version=\"1.0\"?><password><value>i6a-sleeper</value></password>")));
        assertEquals(200, xml.statusCode());
        assertTrue(CrowdUserRulesTest.active("i6a-sleeper"));

        // A sign-in request with an empty body names nobody: the last user signed in is left alone.
        DirectoryServices.store().setActive(CrowdUserRulesTest.DIRECTORY, "i6a-sleeper", false);
        // Saved so the test can show that the empty-body request adds no audit entry.
        List<String> logs = settings.getAuditLogs();
        TestHost.send(null, HttpRequest.newBuilder(URI.create(TestHost.host().url() + "/crowd/rest/tsv/1.0/authenticate"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("")));
        assertFalse(CrowdUserRulesTest.active("i6a-sleeper"));
        assertEquals(logs, settings.getAuditLogs());
    }

    /**
     * Records the name so that tearDown removes the user.
     */
    private void user(String name, Long lastLoginDaysAgo, boolean active, String... memberOf) throws Exception {
        CrowdUserRulesTest.createUser(name, lastLoginDaysAgo, active, memberOf);
        users.add(name);
    }

    /**
     * The JSON is built by concatenation, so the names and passwords used here contain no quotes
     * or backslashes.
     */
    private static HttpResponse<String> signIn(String user, String password) throws Exception {
        return TestHost.send(null, HttpRequest.newBuilder(URI.create(TestHost.host().url() + "/crowd/rest/tsv/1.0/authenticate"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"" + user + "\",\"password\":\"" + password + "\"}")));
    }
}
