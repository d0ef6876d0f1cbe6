/*
 * Exercises the three CSV export servlets, for users, audit logs and groups, by sending GET
 * requests under SERVLETS with a query string and an optional Referer. Licence control, the user
 * helper, the directory store, createdGroups and the response assertions come from
 * ConfluenceServletsBase. The first test checks the refusals made without a licence and to a user
 * who is not an admin; every later test installs a valid licence with licence(true, false) before
 * exporting. lines asserts status 200 before splitting a body, so each export also checks that it
 * succeeded.
 */
package confluence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.user.UserAccessor;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginHandler;

import host.TestHost;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The Confluence user, audit-log and group CSV exports. */
class ConfluenceExportsTest extends ConfluenceServletsBase {

    /**
     * When a referer path is given it is prefixed with the host URL; a null value sends no
     * Referer, which the user export treats like a request from the export page.
     */
    private static HttpResponse<String> export(String user, String servlet, String query, String referer) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(TestHost.host().url() + SERVLETS + servlet + "?" + query));
        if (referer != null) {
            request.header("Referer", TestHost.host().url() + referer);
        }
        return TestHost.send(user, request);
    }

    private static List<String> lines(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        // Splitting on an optional carriage return accepts both CRLF and LF line endings.
        return List.of(response.body().split("\r?\n"));
    }

    @Test
    void exportsRefuseWithoutLicenceAndToNonAdmins() throws Exception {
        // Without a licence the user and group exports redirect to their admin pages, while the
        // audit-log export answers 500 with Error_User_License.
        assertRedirect("/admin/plugins/confluence-user-management/importexport.action", export("admin", "exportusers", "", null));
        assertResponse(500, "Error_User_License", export("admin", "exportauditlogs", "", null));
        assertRedirect("/admin/plugins/confluence-user-management/bulkgroupmanagement.action", export("admin", "exportgroups", "", null));
        licence(true, false);
        // i4plain is only in confluence-users, so each export answers 500 with
        // Error_Admin_Privilege.
        user("i4plain", 1, true, -1, "confluence-users");
        for (String servlet : List.of("exportusers", "exportauditlogs", "exportgroups")) {
            assertResponse(500, "Error_Admin_Privilege", export("i4plain", servlet, "", null));
        }
    }

    @Test
    void userExportWritesTheChosenColumnsOfTheFilteredUsers() throws Exception {
        licence(true, false);
        user("i4xa", 1, true, 2, "confluence-users", "developers");
        user("i4xb", 1, false, -1, "confluence-users");
        String bulk = "/plugins/servlet/usermanagement/bulkusermanagementaction";

        // From the bulk page only the flagged columns are written, and every line is padded with
        // empty fields to eight. For example, 3 named columns plus 5 commas-only fields make
        // "Username,Status,Directory,,,,,". An empty selectedUsers array leaves the keyword and
        // filter in charge.
        List<String> filtered = lines(export("admin", "exportusers", "name=true&Status=true&Directory=true&usernameSearchKeyword=i4x"
                + "&userSearchFilter=AllUsers&selectedUsers=%5B%5D", bulk));
        assertEquals(List.of("Username,Status,Directory,,,,,", "i4xa,true,Confluence Internal Directory,,,,,",
                "i4xb,false,Confluence Internal Directory,,,,,"), filtered);
        // InactiveUsers keeps only i4xb, which was created inactive, and its groups print as a
        // bracketed list.
        List<String> inactive = lines(export("admin", "exportusers", "name=true&Groups=true&usernameSearchKeyword=i4x"
                + "&userSearchFilter=InactiveUsers&selectedUsers=%5B%5D", bulk));
        assertEquals(List.of("Username,Groups,,,,,,", "i4xb,[confluence-users],,,,,,"), inactive);
        // A non-empty JSON array in selectedUsers limits the export to exactly those usernames.
        List<String> selected = lines(export("admin", "exportusers", "name=true&email=true&userSearchFilter=AllUsers&selectedUsers="
                + URLEncoder.encode("[\"i4xa\"]", StandardCharsets.UTF_8), bulk));
        assertEquals(List.of("Username,Email,,,,,,", "i4xa,i4xa@example.com,,,,,,"), selected);

        // from the export page: every user, every column
        List<String> everyone = lines(export("admin", "exportusers", "", "/admin/plugins/confluence-user-management/importexport.action"));
        assertEquals("Username,Email,FullName,Groups,Status,Directory,LastLoginDate,CreationDate", everyone.get(0));
        assertEquals(Set.of("admin", "alice", "bob", "carol", "dave", "erin", "frank", "i4xa", "i4xb"),
                everyone.stream().skip(1).map(l -> l.split(",")[0]).collect(Collectors.toSet()), "the seeded users and this test's");
        assertTrue(everyone.stream().anyMatch(l -> l.startsWith("i4xb,i4xb@example.com,i4xb,[confluence-users],false,"
                + "Confluence Internal Directory,Never Logged In,")), everyone.toString());
        assertEquals(everyone, lines(export("admin", "exportusers", "", null)), "a request without a Referer exports like the export page");
    }

    @Test
    void auditLogExportWritesTheFilteredEntries() throws Exception {
        licence(true, false);
        UserManagementPluginHandler handler = TestHost.bean(UserManagementPluginHandler.class);
        handler.storeAuditLogs("i4audit", "10.0.0.4", "I4 Export", "added a,b", "Successful Logs");
        handler.storeAuditLogs("i4audit", "10.0.0.4", "I4 Other", "other", "Successful Logs");
        // The action filter keeps one of the two new entries. The comma in "added a,b" is written
        // as a semicolon, so each row keeps seven fields.
        HttpResponse<String> csv = export("admin", "exportauditlogs",
                "username=i4audit&ip=&action=I4+Export&status=All+Status&period=All+Days", null);
        assertEquals("text/csv", csv.headers().firstValue("Content-Type").orElse(""));
        List<String> rows = lines(csv);
        assertEquals("Sr.no,Username,Date,IP Address,Action,Description,Status", rows.get(0));
        assertEquals(2, rows.size());
        assertTrue(rows.get(1).matches("1,i4audit,[^,]+,10\\.0\\.0\\.4,I4 Export,added a;b,Successful Logs"), rows.get(1));
        // With All Actions over seven days, both entries appear under the header, making three
        // lines.
        assertEquals(3, lines(export("admin", "exportauditlogs", "username=i4audit&ip=&action=All+Actions&status=All+Status&period=7", null)).size());
    }

    @Test
    void groupExportWritesEveryGroupWithItsMemberCount() throws Exception {
        licence(true, false);
        user("i4grp", 1, true, -1, "developers");
        // The expected member count is read from UserAccessor, so the check holds however many
        // members the seeded data gives "developers".
        List<String> rows = lines(export("admin", "exportgroups", "group=true&noOfUsers=true", null));
        assertEquals("GroupNames,UserCount", rows.get(0));
        assertEquals(Set.of("confluence-administrators", "crowd-administrators", "confluence-users", "developers", "marketing"),
                rows.stream().skip(1).map(l -> l.split(",")[0]).collect(Collectors.toSet()), "the seeded groups");
        assertEquals(5, rows.size() - 1);
        UserAccessor users = host.Services.get(UserAccessor.class);
        int developers = users.getMemberNamesAsList(users.getGroup("developers")).size();
        assertTrue(developers >= 3);
        assertTrue(rows.contains("developers," + developers), rows.toString());
        // With only the group column chosen, the header still ends with a trailing comma.
        assertEquals("GroupNames,", lines(export("admin", "exportgroups", "group=true", null)).get(0));
    }

    @Test
    void longExportsAreStillNamedCsvDownloads() throws Exception {
        licence(true, false);
        user("i4big", 1, true, -1);
        // The 400 groups with long names make both exports large. The group CSV has 406 lines: the
        // header, 5 seeded groups and these 400.
        for (int i = 0; i < 400; i++) {
            String group = "i4big" + i + "-".repeat(160);
            store.addGroup(1, group);
            createdGroups.add(group);
            store.addMembership(1, "i4big", group);
        }
        HttpResponse<String> groups = export("admin", "exportgroups", "group=true", null);
        assertEquals(406, lines(groups).size(), "header, the seeded groups and this test's");
        assertEquals("attachment; filename=./ConfluenceGroupList.csv", groups.headers().firstValue("Content-Disposition").orElse(""));
        assertTrue(groups.headers().firstValue("Content-Type").orElse("").startsWith("text/csv"), groups.headers().toString());
        HttpResponse<String> users = export("admin", "exportusers", "", "/admin/plugins/confluence-user-management/importexport.action");
        assertTrue(users.body().length() > 64000);
        assertEquals("attachment; filename=./ConfluenceUserList.csv", users.headers().firstValue("Content-Disposition").orElse(""));
    }
}
