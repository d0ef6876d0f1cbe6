/*
 * Exercises the plugin's servlets over HTTP, as the admin and as a plain user. It covers the bulk
 * user page with its filters and paging, the dashboard counts and saved period, the Ajax
 * endpoint's licence, admin, XSRF and per-action answers, and the login filter's reactivation and
 * group rules. Users get an i4q or i4 prefix, so the bulk page's name search sees only this test's
 * users. Each step checks the effect through DirectoryStore or the settings bean, not only the
 * response. Users and groups are recorded so the base class removes them afterwards.
 */
package confluence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.setup.BootstrapManager;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginCommonConstants;

import host.HostPluginLicenseManager;
import host.TestHost;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The Confluence bulk page, the dashboard, the Ajax actions and the login filter. */
class ConfluenceServletsTest extends ConfluenceServletsBase {

    private List<String> bulkPost(Map<String, String> filters) throws Exception {
        // Every search defaults to the i4q name prefix across all directories; the entries in
        // filters override or add to these.
        Map<String, String> form = new HashMap<>(Map.of("usernameSearchKeyword", "i4q", "selectedDirectory", "All"));
        form.putAll(filters);
        HttpResponse<String> page = TestHost.post("admin", SERVLETS + "bulkusermanagementaction", form);
        assertEquals(200, page.statusCode(), page.body());
        // Names come from the table's name cells in the order the page lists them.
        return all("<td class=\"name\">([^<]*)</td>", page.body());
    }

    @Test
    void bulkPageListsFiltersAndPagesUsers() throws Exception {
        // Sorting by last login is switched off, so the expected lists below are in name order.
        pluginSettings().put(UserManagementPluginCommonConstants.SORT_BY_LAST_LOGIN_TIME.getKey(), "false");
        // Last logins: i4qa 2 days ago, i4qb 200, i4qc 3 and inactive, i4qd and i4qcrowd never;
        // i4qcrowd is the only Crowd user.
        user("i4qa", 1, true, 2, "confluence-users", "developers");
        user("i4qb", 1, true, 200, "confluence-users", "marketing");
        user("i4qc", 1, false, 3, "confluence-users");
        user("i4qd", 1, true, -1);
        user("i4qcrowd", store.crowdDirectoryId(), true, -1, "confluence-users");

        assertEquals(List.of("i4qa", "i4qb", "i4qc", "i4qcrowd", "i4qd"), bulkPost(Map.of()));
        assertEquals(List.of("i4qc"), bulkPost(Map.of("userSearchFilter", "InactiveUsers")));
        assertEquals(List.of("i4qa", "i4qb", "i4qcrowd", "i4qd"), bulkPost(Map.of("userSearchFilter", "ActiveUsers")));
        assertEquals(List.of("i4qcrowd"), bulkPost(Map.of("selectedDirectory", "Remote Crowd Directory")));
        // A single group selects its members: only i4qb is in marketing.
        assertEquals(List.of("i4qb"), bulkPost(Map.of("groupSearchKey", "marketing")));
        // A comma-separated list requires membership in every listed group: only i4qa is in both
        // confluence-users and developers.
        assertEquals(List.of("i4qa"), bulkPost(Map.of("groupSearchKey", "confluence-users,developers")));
        // Excluding marketing drops only i4qb; users in no group, such as i4qd, remain.
        assertEquals(List.of("i4qa", "i4qc", "i4qcrowd", "i4qd"), bulkPost(Map.of("excludeGroupFilter", "marketing")));
        String today = LocalDate.now().toString();
        // A range from five days ago to today keeps logins within it (i4qa at 2 days, i4qc at 3);
        // the 200-day login and the never-logged-in users fall out.
        assertEquals(List.of("i4qa", "i4qc"), bulkPost(Map.of("startDateFilter", LocalDate.now().minusDays(5).toString(),
                "endDateFilter", today)));

        // GET pages the last POSTed directory (All): 5 users at 2 a page are pages 1..3, the second holds users 3 and 4
        HttpResponse<String> page2 = TestHost.get("admin", SERVLETS
                + "bulkusermanagementaction?usernameSearchKeywordGet=i4q&userPerPageGet=2&startIndexGet=3&endIndexGet=4");
        assertEquals(200, page2.statusCode());
        assertEquals(List.of("i4qc", "i4qcrowd"), all("<td class=\"name\">([^<]*)</td>", page2.body()));
        // The page links are 1 and 3; the current page 2 is shown in bold instead of as a link.
        assertEquals(List.of("1", "3"), all("<a class=\"page\"[^>]*>(\\d+)</a>", page2.body()));
        assertTrue(page2.body().contains("<b>2</b>"));
        assertTrue(page2.body().contains("<td class=\"directory\">Remote Crowd Directory</td>"));
        assertTrue(page2.body().contains("Never Logged In"));
        // A GET without parameters lists users without the i4q filter, so the admin appears.
        String first = TestHost.get("admin", SERVLETS + "bulkusermanagementaction").body();
        assertTrue(first.contains("<td class=\"name\">admin</td>"), first);

        user("i4plain", 1, true, -1, "confluence-users");
        // A non-admin gets 401 with a plain-text message, not the page.
        assertResponse(401, "You do not have admin privileges to perform this action.",
                TestHost.get("i4plain", SERVLETS + "bulkusermanagementaction"));
    }

    @Test
    void dashboardShowsCountsAndSavesThePeriod() throws Exception {
        user("i4dash", 1, true, 100, "confluence-users");
        // With a 30-day period, i4dash's login 100 days ago counts as inactive; after the 180-day
        // POST below, it counts as active.
        pluginSettings().put(UserManagementPluginCommonConstants.USER_DASHBOARD_PERIOD.getKey(), "30");
        String page = TestHost.get("admin", SERVLETS + "dashboard").body();
        int activated = Integer.parseInt(all("id=\"activatedUsers\">(\\d+)<", page).get(0));
        int deactivated = Integer.parseInt(all("id=\"deactivatedUsers\">(\\d+)<", page).get(0));
        // The activated count must equal the store's active users, and the total must be activated
        // plus deactivated.
        assertEquals(store.users().stream().filter(u -> u.isActive()).count(), activated);
        assertEquals(activated + deactivated, Integer.parseInt(all("id=\"totalUsers\">(\\d+)<", page).get(0)));
        assertTrue(all("<p>Inactive: <code>(.*?)</code>", page).get(0).contains("i4dash;"));

        page = TestHost.post("admin", SERVLETS + "dashboard", Map.of("noOfDaysSubmitted", "true", "noOfDays", "180")).body();
        assertEquals("180", settings.getNoOfDaysForUsersDashboard());
        assertTrue(page.contains("name=\"noOfDays\" value=\"180\""));
        assertTrue(all("<p>Active: <code>(.*?)</code>", page).get(0).contains("i4dash;"));
        // A non-numeric period still answers 200 but is not stored; the earlier 180 stays.
        assertEquals(200, TestHost.post("admin", SERVLETS + "dashboard", Map.of("noOfDaysSubmitted", "true", "noOfDays", "ninety")).statusCode());
        assertEquals("180", settings.getNoOfDaysForUsersDashboard());

        user("i4plain", 1, true, -1, "confluence-users");
        // A plain user is redirected to the site's base URL, and the admin with an invalid licence
        // to the UPM page.
        assertRedirect(TestHost.host().url(), TestHost.get("i4plain", SERVLETS + "dashboard"));
        licence(false, false);
        assertRedirect("/plugins/servlet/upm", TestHost.get("admin", SERVLETS + "dashboard"));
    }

    @Test
    void ajaxActionsChangeTheStore() throws Exception {
        // With no licence, the licence check answers 403 before the admin check is reached.
        assertResponse(403, "Error_User_License", ajax("admin", "action=fetchGroups&search=dev"));
        licence(true, false);
        user("i4plain", 1, true, -1, "confluence-users");
        assertResponse(401, "Error_Admin_Privilege", ajax("i4plain", "action=fetchGroups&search=dev"));
        user("i4ajax", 1, true, -1, "confluence-users");

        // Deactivation also removes the listed groups in the same call.
        assertResponse(200, null, ajax("admin", "action=BulkDeactivateSelectedUser&username=i4ajax&groupsToRemove=confluence-users"));
        assertFalse(active("i4ajax"));
        assertFalse(store.isMember("i4ajax", "confluence-users"));
        // Deactivating a user who is already inactive answers 400 and changes nothing.
        assertResponse(400, "Error_User_Is_Inactive", ajax("admin", "action=BulkDeactivateSelectedUser&username=i4ajax&groupsToRemove="));
        assertResponse(200, null, ajax("admin", "action=BulkActivateSelectedUser&username=i4ajax&groupsToAdd=developers"));
        assertTrue(active("i4ajax"));
        assertTrue(store.isMember("i4ajax", "developers"));
        ajax("admin", "action=assignGroupsToUser&username=i4ajax&groupsToAdd=marketing");
        assertTrue(store.isMember("i4ajax", "marketing"));
        ajax("admin", "action=removeUserFromGroups&username=i4ajax&groupsToRemove=marketing");
        assertFalse(store.isMember("i4ajax", "marketing"));
        // Exactly one User Deactivated entry exists for i4ajax, although it was deactivated once
        // and then activated again.
        assertEquals(1, settings.getLogsToDisplay(settings.getAuditLogs(), "i4ajax", "", "User Deactivated", "All Status", "All Days").size());

        // The admin can be neither deactivated nor deleted; both answer 405.
        assertResponse(405, "Error_User_Is_Admin", ajax("admin", "action=BulkDeactivateSelectedUser&username=admin&groupsToRemove="));
        assertResponse(405, "Error_User_Is_Admin", ajax("admin", "action=BulkDeleteSelectedUser&username=admin"));
        assertTrue(active("admin"));
        // a change sent without the page's XSRF token, as a link on another site would send it, is refused
        assertResponse(403, "Error_XSRF_Token", TestHost.get("admin", SERVLETS + "ajaxcalls?action=BulkDeleteSelectedUser&username=i4ajax"));
        assertTrue(active("i4ajax"));
        // The same delete, sent with the token through ajax(), succeeds.
        assertResponse(200, null, ajax("admin", "action=BulkDeleteSelectedUser&username=i4ajax"));
        assertNull(store.user("i4ajax"));

        assertTrue(ajax("admin", "action=fetchGroups&search=dev").body().contains("\"id\":\"developers\""));
        String directories = ajax("admin", "action=fetchDirectory&search=").body();
        assertTrue(directories.contains("Confluence Internal Directory") && directories.contains("Remote Crowd Directory"));
        // The directory search matches on name, so rem leaves only the Crowd directory.
        assertEquals(List.of("Remote Crowd Directory"), all("\"id\":\"([^\"]*)\"", ajax("admin", "action=fetchDirectory&search=rem").body()));

        // Recorded before creation, so cleanup removes them even if an assertion below fails.
        createdGroups.addAll(List.of("i4g1", "i4g2"));
        String created = ajax("admin", "action=BulkCreationGroup&groupsToAdd=i4g1;i4g2;developers").body();
        // Each name in both lists is followed by a comma; a group that already exists is reported
        // and not counted as created.
        assertTrue(created.contains("\"groupsCreated\":\"i4g1,i4g2,\"") && created.contains("\"groupsAlreadyExist\":\"developers,\""), created);
        assertTrue(store.group("i4g1") != null && store.group("i4g2") != null);
        ajax("admin", "action=BulkDeletionGroup&groupsToDelete=i4g1,i4g2");
        assertTrue(store.group("i4g1") == null && store.group("i4g2") == null);
        // Deleting the administrators group is refused with the same 405 as for the admin user.
        assertResponse(405, "Error_User_Is_Admin", ajax("admin", "action=BulkDeletionGroup&groupsToDelete=confluence-administrators"));
        assertTrue(store.group("confluence-administrators") != null);

        // The value with spaces is stored without them: group Deletion Action becomes
        // groupDeletionAction.
        assertResponse(200, "Success", ajax("admin", "action=ChangeGroupManagementSelectedAction&selectedAction=group%20Deletion%20Action"));
        assertEquals("groupDeletionAction", settings.getUserManagementSelectedAction());
        assertResponse(200, "Success", ajax("admin", "action=ChangeGroupManagementCreationSelectedAction&CreationSelectedAction=csvUpload"));
        assertEquals("csvUpload", settings.getCreationSelection());
        // the mend: a made change is answered 200, not 405
        assertResponse(200, "", ajax("admin", "action=changeSortLastLoginButton&selectedAction=true"));
        assertTrue(settings.getSortByLastLogin());
        // An unknown action answers 405; its body is not checked.
        assertResponse(405, null, ajax("admin", "action=noSuchAction"));

        // downloadJiraLogs returns the Confluence log file from the local home verbatim, and is
        // fetched here without a token.
        String log = Files.readString(new File(TestHost.bean(BootstrapManager.class)
                .getLocalHome(), "logs/atlassian-confluence.log").toPath());
        assertEquals(log, TestHost.get("admin", SERVLETS + "ajaxcalls?action=downloadJiraLogs").body());
        // CheckEvalLicense answers an empty 200 for the paid licence and 403 once the licence is
        // an evaluation.
        assertResponse(200, "", ajax("admin", "action=CheckEvalLicense"));
        // clearAuditLogs empties the stored audit list.
        assertResponse(200, "", ajax("admin", "action=clearAuditLogs"));
        assertTrue(settings.getAuditLogs().isEmpty());
        licence(true, true);
        assertResponse(403, "Error_User_eval_License", ajax("admin", "action=CheckEvalLicense"));
    }

    @Test
    void ajaxUserActionsRefusedByTheDirectoryAnswerError() throws Exception {
        licence(true, false);
        // The Crowd user starts inactive; the activation fails with 500 and the user stays
        // inactive.
        user("i4ro", store.crowdDirectoryId(), false, -1, "confluence-users");
        assertResponse(500, "Error", ajax("admin", "action=BulkActivateSelectedUser&username=i4ro&groupsToAdd="));
        assertFalse(active("i4ro"));
        // A user this test did not create: the failed deactivation and deletion both answer 500
        // and leave the user as before.
        assertResponse(500, "Error", ajax("admin", "action=BulkDeactivateSelectedUser&username=erin&groupsToRemove="));
        assertTrue(active("erin"));
        assertResponse(500, "Error", ajax("admin", "action=BulkDeleteSelectedUser&username=erin"));
        assertTrue(store.user("erin") != null);
    }

    @Test
    void ajaxGroupChangesAuditWhatWasDoneAndTheClientAddress() throws Exception {
        licence(true, false);
        user("i4part", 1, true, -1, "developers", "marketing");
        // i4part is not in confluence-users: the removal stops there and marketing stays
        assertResponse(500, "Error", ajax("admin", "action=removeUserFromGroups&username=i4part&groupsToRemove=developers,confluence-users,marketing"));
        assertTrue(store.isMember("i4part", "marketing"));
        // the error answer goes out before the removal is audited
        TestHost.waitFor(() -> !settings.getLogsToDisplay(settings.getAuditLogs(), "i4part", "", "Removed from Group", "All Status", "All Days").isEmpty());
        List<String> removed = settings.getLogsToDisplay(settings.getAuditLogs(), "i4part", "", "Removed from Group", "All Status", "All Days");
        assertEquals(1, removed.size());
        // The entry names only developers, the one group removed before the removal stopped.
        assertTrue(removed.get(0).contains("Removed User from Groups: developers\""), removed.get(0));

        createdGroups.add("i4ip");
        for (String query : List.of("action=BulkCreationGroup&groupsToAdd=i4ip", "action=BulkDeletionGroup&groupsToDelete=i4ip")) {
            // The X-Forwarded-For header is sent with both calls, and the audit entries below are
            // looked up by that address.
            TestHost.getWithToken("admin", SERVLETS + "bulkusermanagementaction", SERVLETS + "ajaxcalls?" + query, "X-Forwarded-For", "10.4.0.30");
        }
        assertEquals(1, settings.getLogsToDisplay(settings.getAuditLogs(), "admin", "10.4.0.30", "Group Created", "All Status", "All Days").size());
        assertEquals(1, settings.getLogsToDisplay(settings.getAuditLogs(), "admin", "10.4.0.30", "Group Deleted", "All Status", "All Days").size());
    }

    @Test
    void loginFilterReactivatesAndAssignsGroups() throws Exception {
        user("i4login", 1, false, 300, "confluence-users");
        user("i4active", 1, true, 10, "confluence-users");
        // Reactivation on login and adding groups to inactive users are on; the added group is
        // marketing.
        settings.setReActivateUser(true);
        settings.setAddGroupsToInactive(true);
        settings.setAddGroups(new ArrayList<>(List.of("marketing")));
        // A wrong password answers 401 and neither reactivates the user nor adds the group.
        HttpResponse<String> wrong = TestHost.post(null, "/dologin.action", Map.of("os_username", "i4login", "os_password", "nope"));
        assertEquals(401, wrong.statusCode());
        assertFalse(active("i4login"));
        assertFalse(store.isMember("i4login", "marketing"));

        // The right password redirects with 302, reactivates the user, adds marketing and audits
        // one reactivation.
        HttpResponse<String> right = TestHost.post(null, "/dologin.action", Map.of("os_username", "i4login", "os_password", "i4login"));
        assertEquals(302, right.statusCode());
        assertTrue(active("i4login"));
        assertTrue(store.isMember("i4login", "marketing"));
        assertEquals(1, settings.getLogsToDisplay(settings.getAuditLogs(), "i4login", "", "User Reactivated", "All Status", "All Days").size());

        // the JSON login: the filter reads the body, the host's login reads it again
        settings.setAddGroupsToActiveUsers(true);
        settings.setGroupsAssignToActiveUser(new ArrayList<>(List.of("developers")));
        settings.setRuleBaseGroupMapping(true);
        settings.setGroupCondition(new ArrayList<>(List.of("confluence-users")));
        settings.setAddGroupBaseOnRule(new ArrayList<>(List.of("marketing")));
        HttpResponse<String> refused = restLogin("i4active", "nope");
        assertEquals(401, refused.statusCode());
        // The refused JSON login answers with a captchaRequired field, and no group is added.
        assertTrue(refused.body().contains("\"captchaRequired\": \"true \""), refused.body());
        assertFalse(store.isMember("i4active", "developers"));
        // a body without the password still reaches the host's login, which refuses it
        assertEquals(401, restLogin("{\"username\":\"i4active\"}").statusCode());
        HttpResponse<String> json = restLogin("i4active", "i4active");
        assertEquals(200, json.statusCode(), json.body());
        assertTrue(json.body().contains("\"username\":\"i4active\""));
        // Both rules apply on one successful JSON login: developers from the active-user rule,
        // marketing from the group mapping.
        assertTrue(store.isMember("i4active", "developers") && store.isMember("i4active", "marketing"));

        // an invalid UPM licence leaves the login to the host: the inactive user stays out
        store.setActive(1, "i4login", false);
        licence(false, false);
        assertEquals(401, TestHost.post(null, "/dologin.action", Map.of("os_username", "i4login", "os_password", "i4login")).statusCode());
        assertFalse(active("i4login"));
        // The licence is cleared again, back to the state the test started in.
        HostPluginLicenseManager.setLicense(null);

        // with the login rules off an inactive user stays out
        settings.setReActivateUser(false);
        // With all three login rules off, the correct password no longer reactivates the user.
        settings.setAddGroupsToActiveUsers(false);
        settings.setRuleBaseGroupMapping(false);
        assertEquals(401, TestHost.post(null, "/dologin.action", Map.of("os_username", "i4login", "os_password", "i4login")).statusCode());
        assertFalse(active("i4login"));
    }

    private static HttpResponse<String> restLogin(String user, String password) throws Exception {
        // The JSON is built by concatenation, without escaping, so names and passwords containing
        // quotes would break the body.
        return restLogin("{\"username\":\"" + user + "\",\"password\":\"" + password + "\"}");
    }

    private static HttpResponse<String> restLogin(String body) throws Exception {
        // Posts straight to the host's REST authenticate endpoint as JSON, with no user session.
        return TestHost.send(null, HttpRequest.newBuilder(URI.create(TestHost.host().url() + "/rest/tsv/1.0/authenticate"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)));
    }
}
