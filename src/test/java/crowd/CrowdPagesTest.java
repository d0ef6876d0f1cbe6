package crowd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobId;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginHandler;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;
import com.lanvirio.usermanagement.scheduler.AuditLogScheduler;
import com.lanvirio.usermanagement.scheduler.AuditLogTask;
import com.lanvirio.usermanagement.scheduler.UserDeactivateService;
import com.lanvirio.usermanagement.scheduler.UserDeactivateTask;

import host.DirectoryServices;
import host.HostScheduler;
import host.Services;
import host.TestHost;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Part 001's Crowd pages, schedules and login filter, driven at /crowd as a signed-in admin would. */
class CrowdPagesTest {

    private static final String PAGES = "/crowd/plugins/servlet/usermanagement/";
    private static final JobId DEACTIVATION_JOB = JobId.of(UserDeactivateTask.class.getName());
    private static final JobId PRUNE_JOB = JobId.of(AuditLogTask.class.getName());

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
        Services.get(SchedulerService.class).unscheduleJob(DEACTIVATION_JOB);
        Services.get(SchedulerService.class).unscheduleJob(PRUNE_JOB);
        for (String user : users) {
            DirectoryServices.store().removeUser(CrowdUserRulesTest.DIRECTORY, user);
        }
        TestHost.restoreSettings(savedSettings);
    }

    @Test
    void licenceGatedPagesGiveTheCodesRefusal() throws Exception {
        for (String page : List.of("configure", "importexport", "groupmanagement", "troubleshooting", "userdeactivate")) {
            HttpResponse<String> response = TestHost.get("admin", PAGES + page);
            assertEquals(403, response.statusCode(), page);
            assertEquals("", response.body(), page);
        }
    }

    @Test
    void premiumRendersForAdminsOnly() throws Exception {
        HttpResponse<String> page = TestHost.get("admin", PAGES + "premium");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("<h1>Premium features</h1>"));
        assertTrue(page.body().contains("href=\"" + TestHost.host().url() + "/crowd/plugins/servlet/usermanagement/configure\""));
        HttpResponse<String> alice = TestHost.get("alice", PAGES + "premium");
        assertEquals(302, alice.statusCode());
    }

    @Test
    void dashboardStopsAtTheLicenceAndSavesNothing() throws Exception {
        String before = settings.getNoOfDaysForUsersDashboard();
        String verify = TestHost.host().url() + "/crowd/plugins/servlet/crowd-user-molicense/doverify";
        HttpResponse<String> get = TestHost.get("admin", PAGES + "dashboard");
        assertEquals(302, get.statusCode());
        assertEquals(verify, get.headers().firstValue("Location").orElse(""));
        HttpResponse<String> post = TestHost.post("admin", PAGES + "dashboard", Map.of("noOfDaysSubmitted", "true", "noOfDays", "45"));
        assertEquals(verify, post.headers().firstValue("Location").orElse(""));
        assertEquals(before, settings.getNoOfDaysForUsersDashboard());
        HttpResponse<String> alice = TestHost.get("alice", PAGES + "dashboard");
        assertEquals(TestHost.host().url() + "/crowd", alice.headers().firstValue("Location").orElse(""));
    }

    @Test
    void deactivationSettingsSaveAndScheduleOrUnschedule() throws Exception {
        HttpResponse<String> rules = TestHost.post("admin", PAGES + "userdeactivate", Map.of("autoActivateSubmited", "true", "reActivateUser", "true"));
        assertEquals(200, rules.statusCode());
        assertTrue(settings.getReActivateUser());
        assertTrue(rules.body().contains("name=\"reActivateUser\" value=\"true\" checked"));

        HttpResponse<String> on = TestHost.post("admin", PAGES + "userdeactivate", Map.of("autoDeactivateSubmitted", "true",
                "actionOnUser", "removeGroupsAndAutoDeactivate", "limitDays", "90", "mailPeriod", "5", "mailNotification", "true",
                "refreshInterval", "weekly", "excludeUsers", "alice", "groupSearchKey", "marketing"));
        assertEquals(200, on.statusCode());
        assertEquals("removeGroupsAndAutoDeactivate", settings.getActionOnUser());
        assertEquals(90, settings.getNumberOfDays());
        assertEquals("5", settings.getMailPeriod());
        assertEquals(List.of("alice"), settings.getExcludeUsersList());
        assertEquals(List.of("marketing"), settings.getGroupsToRemoveList());
        assertNotNull(Services.get(SchedulerService.class).getJobDetails(DEACTIVATION_JOB));
        assertNotNull(settings.getNextScheduledRunTime());
        String next = new SimpleDateFormat("dd MMM yyyy HH:mm").format(settings.getNextScheduledRunTime());
        assertTrue(on.body().contains("<span id=\"nextScheduledRunTime\">" + next), on.body());
        assertTrue(on.body().contains("<option value=\"alice\" selected>"));

        HttpResponse<String> off = TestHost.post("admin", PAGES + "userdeactivate", Map.of("autoDeactivateSubmitted", "true", "actionOnUser", "none"));
        assertEquals(200, off.statusCode());
        assertNull(Services.get(SchedulerService.class).getJobDetails(DEACTIVATION_JOB));
        assertTrue(off.body().contains("Not Scheduled"));
    }

    @Test
    void deactivationScheduleRegistersAndItsTaskStopsAtTheLicence() throws Exception {
        CrowdUserRulesTest.createUser("i6a-idle", 1500L, true);
        users.add("i6a-idle");
        settings.setActionOnUser("autoDeactivateUser");
        settings.setNumberOfDays(30);
        settings.setLastSchedulerRunTime(null);
        TestHost.bean(UserDeactivateService.class).afterPropertiesSet();
        TestHost.waitFor(() -> Services.get(SchedulerService.class).getJobDetails(DEACTIVATION_JOB) != null);
        assertTrue(Services.get(SchedulerService.class).getJobDetails(DEACTIVATION_JOB).isRunnable());

        assertEquals(JobRunnerResponse.success(), HostScheduler.runNow(DEACTIVATION_JOB));
        assertTrue(CrowdUserRulesTest.active("i6a-idle"), "the licence check stops the run");
        assertNull(settings.getLastSchedulerRunTime());
    }

    @Test
    void pruneScheduleRegistersAndItsTaskStopsAtTheLicence() throws Exception {
        settings.setAutoDeleteAuditLogs(true);
        settings.setAutoDeleteLogsAfterDays(1);
        TestHost.bean(UserManagementPluginHandler.class).storeAuditLogs("admin", "127.0.0.1", "i6a old entry", "older than a day", "Success");
        List<String> logs = settings.getAuditLogs();
        String old = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z").format(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30)));
        logs.set(logs.size() - 1, new JSONObject(logs.get(logs.size() - 1)).put("dateAndTime", old).toString());
        settings.setAuditLogs(logs);
        long enabled = settings.getAuditLogs().stream().filter(e -> e.contains("Auto-delete logs scheduler enabled (Daily)")).count();
        TestHost.bean(AuditLogScheduler.class).afterPropertiesSet();
        TestHost.waitFor(() -> settings.getAuditLogs().stream().filter(e -> e.contains("Auto-delete logs scheduler enabled (Daily)")).count() > enabled);
        assertNotNull(Services.get(SchedulerService.class).getJobDetails(PRUNE_JOB));

        assertEquals(JobRunnerResponse.success(), HostScheduler.runNow(PRUNE_JOB));
        assertTrue(settings.getAuditLogs().stream().anyMatch(e -> e.contains("i6a old entry")), "the licence check stops the prune");
        assertNotNull(settings.getLastRunTime(), "the first run is stamped before the licence check");

        TestHost.bean(AuditLogScheduler.class).unschedule();
        assertNull(Services.get(SchedulerService.class).getJobDetails(PRUNE_JOB));
    }

    @Test
    void inactiveUserSigningInIsReactivatedWhenTheSettingIsOn() throws Exception {
        CrowdUserRulesTest.createUser("i6a-sleeper", 400L, false);
        users.add("i6a-sleeper");
        settings.setReActivateUser(false);
        assertEquals(401, signIn("i6a-sleeper", "i6a-sleeper").statusCode());
        assertFalse(CrowdUserRulesTest.active("i6a-sleeper"));

        settings.setReActivateUser(true);
        settings.setAddGroupsToInactive(true);
        settings.setAddGroups(new ArrayList<>(List.of("developers")));
        assertEquals(401, signIn("i6a-sleeper", "wrong").statusCode());
        assertFalse(CrowdUserRulesTest.active("i6a-sleeper"), "a wrong password changes nothing");

        HttpResponse<String> login = signIn("i6a-sleeper", "i6a-sleeper");
        assertEquals(200, login.statusCode());
        assertTrue(CrowdUserRulesTest.active("i6a-sleeper"));
        assertTrue(DirectoryServices.store().isDirectMember(CrowdUserRulesTest.DIRECTORY, "i6a-sleeper", "developers"));
        assertTrue(settings.getAuditLogs().stream().anyMatch(e -> e.contains("i6a-sleeper") && e.contains("was automatically reactivated")));

        DirectoryServices.store().setActive(CrowdUserRulesTest.DIRECTORY, "i6a-sleeper", false);
        HttpResponse<String> xml = TestHost.send(null, HttpRequest.newBuilder(URI.create(TestHost.host().url()
                        + "/crowd/rest/usermanagement/1/authentication?username=i6a-sleeper"))
                .header("Content-Type", "application/xml")
                .POST(HttpRequest.BodyPublishers.ofString("<?xml version=\"1.0\"?><password><value>i6a-sleeper</value></password>")));
        assertEquals(200, xml.statusCode());
        assertTrue(CrowdUserRulesTest.active("i6a-sleeper"));
    }

    private static HttpResponse<String> signIn(String user, String password) throws Exception {
        return TestHost.send(null, HttpRequest.newBuilder(URI.create(TestHost.host().url() + "/crowd/rest/tsv/1.0/authenticate"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"" + user + "\",\"password\":\"" + password + "\"}")));
    }
}
