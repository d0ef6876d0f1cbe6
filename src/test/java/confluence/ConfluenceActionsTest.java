/*
 * Drives the plug-in's Confluence admin pages over HTTP as "admin", then checks the rendered HTML
 * together with the stored settings, the directory store and the scheduler. saveSettings snapshots
 * every plug-in setting before each test, and restoreSettings clears the licence and puts that
 * snapshot back afterwards. Tests that create users or groups delete them in finally blocks. Tests
 * that change a scheduled job first record whether the job existed and restore that state at the
 * end. page and upload send a form or CSV to NS + action + ".action" and fail unless the status is
 * 200; count tallies rendered rows.
 */
package confluence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobId;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginHandler;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;
import com.lanvirio.usermanagement.confluence.scheduler.AuditLogScheduler;
import com.lanvirio.usermanagement.confluence.scheduler.UserDeactivaterScheduler;

import host.DirectoryServices;
import host.DirectoryStore;
import host.HostPluginLicenseManager;
import host.HostScheduler;
import host.Services;
import host.TestHost;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Confluence admin actions, driven over HTTP as the seeded admin. */
class ConfluenceActionsTest {

    /**
     * Path prefix of every admin action; each helper appends the action name and ".action", e.g.
     * NS + "auditlogs" + ".action".
     */
    private static final String NS = "/admin/plugins/confluence-user-management/";

    /**
     * Snapshot returned by TestHost.saveSettings before each test and handed back to
     * TestHost.restoreSettings after it.
     */
    private Map<String, Object> saved;

    /**
     * Looks up the global settings through the host's PluginSettingsFactory, calling
     * TestHost.host() first as saveSettings does.
     */
    private static PluginSettings pluginSettings() {
        TestHost.host();
        return Services.get(PluginSettingsFactory.class).createGlobalSettings();
    }

    /**
     * Fetched anew on each call, so an assertion made after a request reads the values that
     * request stored.
     */
    private static UserManagementPluginSettings settings() {
        return TestHost.bean(UserManagementPluginSettings.class);
    }

    /** Every stored setting of the plug-in (audit logs included) is put back after each test. */
    @BeforeEach
    void saveSettings() {
        TestHost.host();
        saved = TestHost.saveSettings();
    }

    @AfterEach
    void restoreSettings() {
        // Removes any licence a test installed through HostPluginLicenseManager before the saved
        // settings come back, so the next test starts without one.
        HostPluginLicenseManager.setLicense(null);
        TestHost.restoreSettings(saved);
    }

    /**
     * A non-200 status fails the test, and the failure message is the response body, which shows
     * what the page rendered instead.
     */
    private static String page(String action, Map<String, String> form) throws Exception {
        HttpResponse<String> response = TestHost.post("admin", NS + action + ".action", form);
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    /**
     * Sends csv as the multipart part named "file", alongside the extra form fields.
     */
    private static String upload(String action, String csv, Map<String, String> fields) throws Exception {
        HttpResponse<String> response = TestHost.upload("admin", NS + action + ".action", "file", csv, fields);
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    /**
     * Quoting the marker keeps characters such as quotes and angle brackets literal rather than
     * regex syntax. Matches are counted without overlap, so a page with 20 log rows gives 20.
     */
    private static int count(String body, String marker) {
        Matcher matcher = Pattern.compile(Pattern.quote(marker)).matcher(body);
        int n = 0;
        while (matcher.find()) {
            n++;
        }
        return n;
    }

    /**
     * The tests look scheduled jobs up by the scheduler class's fully qualified name; the
     * assertions on getJobDetails below depend on that id.
     */
    private static JobId job(Class<?> scheduler) {
        return JobId.of(scheduler.getName());
    }

    @Test
    void auditLogPageFiltersAndPagesEntries() throws Exception {
        UserManagementPluginHandler handler = TestHost.bean(UserManagementPluginHandler.class);
        AuditLogScheduler pruner = TestHost.bean(AuditLogScheduler.class);
        // The prune job rewrites the whole log: let a run in progress end and hold the next one off.
        boolean wasScheduled = HostScheduler.runNow(job(AuditLogScheduler.class)) != null;
        pruner.unschedule(false);
        try {
            // The checks run inside try so the prune job is put back even when an assertion fails,
            // and only if runNow found it scheduled.
            auditLogPage(handler);
        } finally {
            if (wasScheduled) {
                pruner.schedule(false);
            }
        }
    }

    private static void auditLogPage(UserManagementPluginHandler handler) throws Exception {
        for (int i = 1; i <= 25; i++) {
            handler.storeAuditLogs("i5-auditor", "10.0.0." + (i % 2), "I5 Check", "entry " + i, "Successful Logs");
        }
        // At 20 rows a page, 25 matching entries split into pages of 20 and 5, and the newest
        // entry is listed first.
        String first = page("auditlogs", Map.of("auditLogsUserDetailsSubmitted", "true", "auditLogUsernameSearchKeyword", "i5-auditor"));
        assertTrue(first.contains("25 entries, page 1 of 2"), first);
        assertEquals(20, count(first, "<tr class=\"log\">"));
        assertTrue(first.contains("<td>entry 25</td>"), "newest first");

        // The second page is fetched with a GET that carries the keyword in the URL and 1-based
        // indexes 21 to 40. Only entries 21 to 25 exist, so 5 rows show.
        String second = TestHost.get("admin", NS + "auditlogs.action?logsUsernameSearchKeywordUrl=i5-auditor&startIndex=21&endIndex=40").body();
        assertTrue(second.contains("25 entries, page 2 of 2"), second);
        assertEquals(5, count(second, "<tr class=\"log\">"));

        // The seven-day period keeps every entry, since all were just written, so only the IP
        // narrows the result.
        String byIp = page("auditlogs", Map.of("auditLogsUserDetailsSubmitted", "true", "auditLogUsernameSearchKeyword", "i5-auditor",
                "auditLogIpSearchKeyword", "10.0.0.1", "filterUsersByPeriod", "7"));
        assertTrue(byIp.contains("13 entries, page 1 of 1"), byIp);
        // No stored "I5 Check" entry carries the action "Group Created", so the action filter
        // leaves nothing.
        String otherAction = page("auditlogs", Map.of("auditLogsUserDetailsSubmitted", "true", "auditLogUsernameSearchKeyword", "i5-auditor",
                "filterUsersByAction", "Group Created"));
        assertTrue(otherAction.contains("0 entries"), otherAction);

        // A user who is not an admin is refused with 403.
        assertEquals(403, TestHost.get("alice", NS + "auditlogs.action").statusCode());
    }

    @Test
    void autoDeleteFormUnschedulesAndSchedulesThePruneJob() throws Exception {
        SchedulerService scheduler = TestHost.bean(SchedulerService.class);
        AuditLogScheduler pruner = TestHost.bean(AuditLogScheduler.class);
        // Recorded before either form changes the job, so the finally block can return the
        // scheduler to that state.
        boolean wasScheduled = scheduler.getJobDetails(job(AuditLogScheduler.class)) != null;
        try {
            // A form without the autoDeleteAuditLogs field counts as the box being unchecked. The
            // setting turns false, the prune job is removed and the box renders unchecked, while
            // the day count sent is not asserted.
            String off = page("auditlogs", Map.of("autoDeleteAuditLogsDetailsSubmitted", "true", "autoDeleteLogsAfterDays", "12"));
            assertFalse(settings().getAutoDeleteAuditLogs());
            assertNull(scheduler.getJobDetails(job(AuditLogScheduler.class)));
            assertFalse(off.contains("name=\"autoDeleteAuditLogs\" value=\"true\" checked"));

            // With the box ticked, the setting and the 45 days are stored and the job is
            // registered. The same response lists the change as an audit-log entry.
            String on = page("auditlogs", Map.of("autoDeleteAuditLogsDetailsSubmitted", "true", "autoDeleteAuditLogs", "true",
                    "autoDeleteLogsAfterDays", "45"));
            assertTrue(settings().getAutoDeleteAuditLogs());
            assertEquals(45, settings().getAutoDeleteLogsAfterDays());
            assertNotNull(scheduler.getJobDetails(job(AuditLogScheduler.class)));
            assertTrue(on.contains("name=\"autoDeleteLogsAfterDays\" value=\"45\""), on);
            assertTrue(on.contains("Auto Delete logs Scheduler enabled."), "the admin's change is in the audit log");
        } finally {
            // Reschedules or unschedules according to wasScheduled, whatever the test left behind.
            if (wasScheduled) {
                pruner.schedule(false);
            } else {
                pruner.unschedule(false);
            }
        }
    }

    @Test
    void groupCsvUploadCreatesGroupsThatThePageSearchesAndPages() throws Exception {
        DirectoryStore store = DirectoryServices.store();
        // The zero-padded names i5-grp-01 to i5-grp-12 sort in numeric order, which the last-page
        // check relies on. The CSV also names the existing group "developers" and ends with a
        // blank line.
        StringBuilder csv = new StringBuilder("Groups\n");
        for (int i = 1; i <= 12; i++) {
            csv.append(String.format("i5-grp-%02d\n", i));
        }
        csv.append("developers\n\n");
        try {
            String uploaded = upload("bulkgroupmanagement", csv.toString(), Map.of("usermanagementGroupsUploadSubmitted", "true"));
            assertTrue(uploaded.contains("Groups Imported Successfully"), uploaded);
            assertNotNull(store.group("i5-grp-12"));
            // The quote that is never closed makes this CSV unreadable, and the page reports an
            // import error.
            String unreadable = upload("bulkgroupmanagement", "Groups\n\"i5-open\n", Map.of("usermanagementGroupsUploadSubmitted", "true"));
            assertTrue(unreadable.contains("Error while importing groups"), unreadable);

            // The upper-case keyword still finds the 12 lower-case groups. At 5 per page that
            // gives 3 pages, and the first page shows 5.
            String first = TestHost.get("admin", NS + "bulkgroupmanagement.action?userManagementGroupsDeletionSubmitted=true&groupSearchKeyword=I5-GRP&groupPerPage=5").body();
            assertTrue(first.contains("12 groups, page 1 of 3"), first);
            assertEquals(5, count(first, "<li class=\"group\">"));
            // With 5 per page, startIndex 10 is the start of the third page, and only the 11th and
            // 12th groups fall there.
            String last = TestHost.get("admin", NS + "bulkgroupmanagement.action?groupSearchKeywordUrl=i5-grp&groupPerPageurl=5&startIndex=10&endIndex=15").body();
            assertTrue(last.contains("12 groups, page 3 of 3"), last);
            assertEquals(List.of("i5-grp-11", "i5-grp-12"), Pattern.compile("<li class=\"group\">([^<]+)</li>").matcher(last)
                    .results().map(m -> m.group(1)).toList());
        } finally {
            // Each created group is removed from its own directory; the existing group
            // "developers" is left as it was.
            for (int i = 1; i <= 12; i++) {
                String name = String.format("i5-grp-%02d", i);
                if (store.group(name) != null) {
                    store.removeGroup(store.group(name).getDirectoryId(), name);
                }
            }
        }
    }

    @Test
    void sampleCsvsDownload() throws Exception {
        // The download picks its CSV template from the Referer header, so each case is checked
        // against the bundled resource it should send.
        String user = read("/csvtempate/example_csv.csv");
        // A Referer pointing at the import/export page selects the user template, which is offered
        // as an attachment named example_csv.
        HttpResponse<String> plain = TestHost.send("admin", HttpRequest.newBuilder(URI.create(TestHost.host().url() + NS + "downloadcsvsample.action"))
                .header("Referer", TestHost.host().url() + NS + "importexport.action"));
        assertEquals(200, plain.statusCode());
        assertEquals(user, plain.body());
        assertTrue(plain.body().startsWith("Username,Email,FullName,Groups"));
        assertTrue(plain.headers().firstValue("Content-Disposition").orElse("").contains("example_csv"));

        // A Referer pointing at the bulk group page selects the group template instead.
        HttpResponse<String> group = TestHost.send("admin", HttpRequest.newBuilder(URI.create(TestHost.host().url() + NS + "downloadcsvsample.action"))
                .header("Referer", TestHost.host().url() + NS + "bulkgroupmanagement.action"));
        assertEquals(read("/csvtempate/group_example_csv.csv"), group.body());
        assertTrue(group.headers().firstValue("Content-Disposition").orElse("").contains("group_example_csv.csv"));

        HttpResponse<String> noReferer = TestHost.get("admin", NS + "downloadcsvsample.action");
        assertEquals(user, noReferer.body(), "without a referring page the user template is sent");
    }

    private static String read(String resource) throws Exception {
        // The bytes are decoded with the platform default charset, in the same way on both sides
        // of each comparison.
        return new String(ConfluenceActionsTest.class.getResourceAsStream(resource).readAllBytes());
    }

    @Test
    void csvImportCreatesNewUsersWithGroupsAndUpdatesExistingOnes() throws Exception {
        DirectoryStore store = DirectoryServices.store();
        // An existing user in directory 1 who belongs to "developers", so the test can check that
        // the import's group column replaces memberships.
        UserTemplate existing = new UserTemplate("i5-old", 1L);
        existing.setDisplayName("I5 Old");
        existing.setEmailAddress("i5-old@example.com");
        existing.setActive(true);
        store.addUser(1L, existing, "i5-old");
        store.addMembership(1L, "i5-old", "developers");
        try {
            // The quoted "i5-imported, developers" field stays a single CSV field and is split
            // into two groups. The second row updates i5-old, and the third row has no username.
            // For these three rows the page reports one user created and two updated.
            String body = upload("importexport", "Username,Email,FullName,Groups,Status\n"
                    + "i5-new,i5-new@example.com,I5 New,\"i5-imported, developers\",Inactive\n"
                    + "i5-old,i5-old@example.org,I5 Old Renamed,marketing,Active\n"
                    + ",nobody@example.com,No Name,marketing,Active\n", Map.of("usermanagementuploadSubmitted", "true"));
            assertTrue(body.contains("Users Imported Successfully"), body);
            assertTrue(body.contains("Created: 1, updated: 2"), body);

            assertEquals("I5 New", store.user("i5-new").getDisplayName());
            assertFalse(store.user("i5-new").isActive());
            assertNotNull(store.group("i5-imported"));
            assertTrue(store.isMember("i5-new", "i5-imported"));
            assertTrue(store.isMember("i5-new", "developers"));

            assertEquals("I5 Old Renamed", store.user("i5-old").getDisplayName());
            assertEquals("i5-old@example.org", store.user("i5-old").getEmailAddress());
            assertTrue(store.isMember("i5-old", "marketing"));
            // The update leaves i5-old in "marketing" only, so the imported group list replaces
            // the old memberships rather than adding to them.
            assertFalse(store.isMember("i5-old", "developers"));
        } finally {
            // Removes both users from whichever directory they ended up in, then removes the group
            // the import created.
            for (String name : List.of("i5-new", "i5-old")) {
                if (store.user(name) != null) {
                    store.removeUser(store.user(name).getDirectoryId(), name);
                }
            }
            if (store.group("i5-imported") != null) {
                store.removeGroup(store.group("i5-imported").getDirectoryId(), "i5-imported");
            }
        }
    }

    @Test
    void csvImportGoesPastShortRowsAndReportsAFailedImport() throws Exception {
        DirectoryStore store = DirectoryServices.store();
        try {
            // The rows are: one with only two fields, one naming a remote directory, a normal row,
            // and one that updates the seeded user erin. The assertions show that a short row does
            // not stop the import, that the refused creation leaves no audit entry, and that the
            // failed update on erin makes the whole import report an error.
            String body = upload("importexport", "Username,Email,FullName,Groups,Status,Directory\n"
                    + "i5-short,i5-short@example.com\n"
                    + "i5-remote,i5-remote@example.com,I5 Remote,,Active,Remote Crowd Directory\n"
                    + "i5-after,i5-after@example.com,I5 After,,Active,\n"
                    + "erin,erin@example.com,Erin Renamed,,Active,\n", Map.of("usermanagementuploadSubmitted", "true"));
            assertNotNull(store.user("i5-after"), "a short row does not stop the rows after it");
            assertFalse(settings().getAuditLogs().toString().contains("i5-remote"), "a refused creation is not audited as created");
            assertTrue(body.contains("Error while importing users") && !body.contains("Created:"), "the read-only user's update fails" + body);
        } finally {
            if (store.user("i5-after") != null) {
                store.removeUser(store.user("i5-after").getDirectoryId(), "i5-after");
            }
        }
    }

    @Test
    void uploadsWithoutAFileSayFileIsEmpty() throws Exception {
        // noneChosen carries a file part with an empty filename and empty content, while
        // noFilePart has no file part at all.
        String noneChosen = "--b\r\nContent-Disposition: form-data; name=\"usermanagementuploadSubmitted\"\r\n\r\ntrue\r\n--b\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"\"\r\nContent-Type: application/octet-stream\r\n\r\n\r\n--b--\r\n";
        String noFilePart = "--b\r\nContent-Disposition: form-data; name=\"usermanagementGroupsUploadSubmitted\"\r\n\r\ntrue\r\n--b--\r\n";
        // Each pair is an action name and a raw multipart body using the boundary "b"; both kinds
        // of body must produce the "File is Empty" error.
        for (String[] form : new String[][] {{"importexport", noneChosen}, {"bulkgroupmanagement", noFilePart}}) {
            String body = TestHost.send("admin", HttpRequest.newBuilder(URI.create(TestHost.host().url() + NS + form[0] + ".action"))
                    .header("Content-Type", "multipart/form-data; boundary=b").POST(HttpRequest.BodyPublishers.ofString(form[1]))).body();
            assertTrue(body.contains("<p class=\"error\">File is Empty</p>") && !body.contains("Imported Successfully"), form[0] + body);
        }
    }

    @Test
    void offlineKeyUploadIsRefusedByTheLicenceLibrary() throws Exception {
        String before = settings().getOfflineLicenseKey();
        // The uploaded text is refused as a licence. The stored offline key stays as it was, and a
        // later plain GET no longer shows the error, so the message belongs only to that post.
        String body = upload("offlinelicensing", "AAAB-offline-key-for-this-server", Map.of("licenseFileSubmitted", "true"));
        assertTrue(body.contains("Invalid/Expired License"), body);
        assertTrue(body.contains("License valid: false"), body);
        assertEquals(before, settings().getOfflineLicenseKey());
        assertFalse(TestHost.get("admin", NS + "offlinelicensing.action").body().contains("Invalid/Expired License"));
    }

    @Test
    void everyPageRendersAndTroubleshootingShowsTheBaseUrl() throws Exception {
        // Every page must render to the closing tags and must not show the invalid-licence view
        // marked id="invalid".
        for (String action : List.of("auditlogs", "bulkgroupmanagement", "importexport", "offlinelicensing", "troubleshooting", "userdeactivate")) {
            HttpResponse<String> response = TestHost.get("admin", NS + action + ".action");
            assertEquals(200, response.statusCode(), action);
            assertTrue(response.body().contains("</body></html>") && !response.body().contains("id=\"invalid\""), action + response.body());
        }
        String troubleshooting = TestHost.get("admin", NS + "troubleshooting.action").body();
        assertTrue(troubleshooting.contains("<h1>Troubleshooting</h1>"));
        assertTrue(troubleshooting.contains("Base URL: " + settings().getBaseURL()), troubleshooting);
    }

    @Test
    void anInvalidUpmLicenceGivesTheCodesRefusal() throws Exception {
        // After licence(false, false) these four pages render the refusal; after licence(true,
        // false) the troubleshooting page renders normally again.
        ConfluenceServletsBase.licence(false, false);
        for (String action : List.of("troubleshooting", "bulkgroupmanagement", "importexport", "userdeactivate")) {
            assertTrue(TestHost.get("admin", NS + action + ".action").body().contains("id=\"invalid\""), action);
        }
        ConfluenceServletsBase.licence(true, false);
        assertTrue(TestHost.get("admin", NS + "troubleshooting.action").body().contains("<h1>Troubleshooting</h1>"));
    }

    @Test
    void deactivationPageSavesBothFormsAndSchedulesTheJob() throws Exception {
        SchedulerService scheduler = TestHost.bean(SchedulerService.class);
        UserDeactivaterScheduler deactivater = TestHost.bean(UserDeactivaterScheduler.class);
        boolean wasScheduled = scheduler.getJobDetails(job(UserDeactivaterScheduler.class)) != null;
        try {
            // The reactivation form stores the comma-separated addGroups as the list [marketing,
            // developers] and echoes the field back as it was entered.
            String rules = page("userdeactivate", Map.of("autoActivateSubmited", "true", "reActivateUser", "true",
                    "addGroupsToInactive", "true", "addGroups", "marketing,developers", "removeGroups", "",
                    "groupsAssignToActiveUser", ""));
            assertTrue(settings().getReActivateUser());
            assertTrue(settings().getAddGroupsToInactive());
            assertEquals(List.of("marketing", "developers"), settings().getAddGroups());
            assertTrue(rules.contains("name=\"addGroups\" value=\"marketing,developers\""), rules);

            // A mutable map lets the later steps remove or replace single fields and resubmit.
            // limitDays 45 is stored as the number of days and scheduler_days as 2.
            Map<String, String> form = new HashMap<>(Map.of("autoDeactivateSubmited", "true", "autodeactivatecheck", "true",
                    "limitDays", "45", "daysAfterUserCreation", "20", "scheduler_days", "2", "customSchedulerTimeHour", "23",
                    "customSchedulerTimeMinute", "30", "excludeGroups", "confluence-administrators", "enableExcludeGroups", "true"));
            String on = page("userdeactivate", form);
            assertTrue(on.contains("Configuration saved Successfully"), on);
            assertEquals(45, settings().getNumberOfDays());
            assertEquals(2, settings().getScheduler_days());
            assertEquals(List.of("confluence-administrators"), settings().getExcludeGroups());
            assertNotNull(scheduler.getJobDetails(job(UserDeactivaterScheduler.class)));

            // Dropping the checkbox fields turns auto-deactivation off and removes the job. The
            // save still succeeds without excludeGroups, because that field is needed only while
            // enableExcludeGroups is sent.
            form.remove("autodeactivatecheck");
            form.remove("enableExcludeGroups");
            form.remove("excludeGroups");
            assertTrue(page("userdeactivate", form).contains("Configuration saved Successfully"), "exclude groups are needed only when enabled");
            assertFalse(settings().getAutoDeActivateUsers());
            assertNull(scheduler.getJobDetails(job(UserDeactivaterScheduler.class)));

            // An empty limitDays and a value of -3 are each refused with their own message.
            // Neither is saved, so the 45 stored earlier remains.
            form.put("limitDays", "");
            assertTrue(page("userdeactivate", form).contains("Please enter valid Number."));
            form.put("limitDays", "-3");
            String refused = page("userdeactivate", form);
            assertTrue(refused.contains("Invalid Number of Days. The Inactive number of days must be more than 1 day. :-3"), refused);
            assertFalse(refused.contains("Configuration saved Successfully"));
            assertEquals(45, settings().getNumberOfDays());
        } finally {
            // This scheduler's schedule and unschedule take no arguments, unlike the audit-log
            // pruner's.
            if (wasScheduled) {
                deactivater.schedule();
            } else {
                deactivater.unschedule();
            }
        }
    }
}
