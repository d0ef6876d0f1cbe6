/*
 * Drives the bulk user-management console end to end on a running test host. Requests go through
 * TestHost as a named user, and each result is checked in the response and again in directory 1
 * through the host's DirectoryManager. Before each test the plug-in settings and the plug-in
 * logger level are saved, and after it they are put back. The fixed user and group names the tests
 * create are removed after every test, so the tests can run in any order. Servlet methods behind
 * the licence check are reached by reflection, using a proxy request and a FakeResponse that
 * records status and body.
 */
package crowd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.user.UserTemplate;
import com.lanvirio.usermanagement.common.servlet.AjaxCallServlet;
import com.lanvirio.usermanagement.common.servlet.UploadCSVServlet;
import com.lanvirio.usermanagement.common.utils.CommonUserUtils;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginCommonConstants;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;

import host.Host;
import host.TestHost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Crowd console: its user list, Ajax and CSV-upload servlets. */
class CrowdConsoleTest {

    /**
     * Paths are relative to the host root. ajax() passes PAGE to getWithToken together with the
     * AJAX call, so the call carries that page's XSRF token; the forged request without it is
     * answered 403.
     */
    private static final String PAGE = "/console/secure/plugins/crowd-usermanagement/bulkusermanagement.action";
    private static final String AJAX = "/plugins/servlet/crowd-usermanagement/ajaxcall";
    private static final String UPLOAD = "/plugins/servlet/crowd-usermanagement/uploadcsv";
    /**
     * The directory name as the CSV Directory column and the bulk group actions spell it. Rows
     * naming it are read back from directory id 1.
     */
    private static final String INTERNAL = "Confluence Internal Directory";

    /**
     * Both fields are the host's own beans, so a setting written here is the one the servlets
     * read. restore() undoes the settings changes.
     */
    private final DirectoryManager directories = TestHost.bean(DirectoryManager.class);
    private final UserManagementPluginSettings settings = TestHost.bean(UserManagementPluginSettings.class);
    /**
     * A snapshot of every plug-in setting, taken before each test and written back after it.
     */
    private Map<String, Object> savedSettings;
    private Level savedLevel;

    @BeforeEach
    void saveSettings() {
        savedSettings = TestHost.saveSettings();
        // log4j returns null when no level is set on this logger itself. setLevel(null) in
        // restore() then makes the logger inherit again, as it did before.
        savedLevel = Logger.getLogger("com.lanvirio.usermanagement").getLevel();
    }

    @AfterEach
    void restore() throws Exception {
        TestHost.restoreSettings(savedSettings);
        Logger.getLogger("com.lanvirio.usermanagement").setLevel(savedLevel);
        // Users are removed by fixed name whether or not this test made them. removeUser ignores a
        // name that is not found.
        for (String user : new String[] {"i7csv1", "i7once0", "i7once1"}) {
            removeUser(user);
        }
        // %02d gives i7page01 through i7page16, the names the paging test adds.
        for (int i = 1; i <= 16; i++) {
            removeUser(String.format("i7page%02d", i));
        }
        for (String group : new String[] {"i7csvgrp", "i7gA", "i7gB", "i7grpA", "i7grpB"}) {
            // Groups are looked up by name in directory 1. A name that was never created throws
            // GroupNotFoundException, which is ignored.
            try {
                directories.removeGroup(1L, group);
            } catch (GroupNotFoundException e) {
                // not created by this test
            }
        }
    }

    // The console page lists users 20 per page, shows the popup once, and refuses non-admins.
    @Test
    void consolePageListsUsers20PerPageWithThePopupOnce() throws Exception {
        // Sixteen users on top of the host's own users should push the total past 20, so that a
        // second page exists. The assertTrue below confirms it.
        for (int i = 1; i <= 16; i++) {
            addUser(String.format("i7page%02d", i), true);
        }
        settings.setShowPopup("true");
        // The count the page must show, taken with an empty search, which is the page's default
        // listing.
        int total = TestHost.bean(CommonUserUtils.class).getTotalSearchResults("");
        assertTrue(total > 20);

        HttpResponse<String> first = TestHost.get("admin", PAGE);
        assertEquals(200, first.statusCode());
        assertTrue(first.body().contains("<span id=\"numberOfUsers\">" + total + "</span>"), first.body());
        // The page count is the total divided by 20 and rounded up. For example, 23 users give
        // ceil(1.15) = 2 pages.
        assertTrue(first.body().contains("<span id=\"numberOfPages\">" + (int) Math.ceil(total / 20.0) + "</span>"));
        // rows() counts the user rows, so the first page is full at 20.
        assertEquals(20, rows(first.body()));
        assertTrue(first.body().contains("<td>admin</td>"));
        assertTrue(first.body().contains("id=\"popup\""));
        // Rendering the popup once flips the setting to "false". That is why the second request
        // below shows no popup.
        assertEquals("false", settings.getShowPopup());

        HttpResponse<String> second = TestHost.get("admin", PAGE + "?page=2");
        // The second page holds what remains, up to 20. With 23 users, min(20, 3) = 3 rows.
        assertEquals(Math.min(20, total - 20), rows(second.body()));
        assertTrue(second.body().contains("<span id=\"page\">2</span>"));
        assertFalse(second.body().contains("id=\"popup\""));

        // A non-admin still gets 200, but with the upm marker and no user rows. An anonymous
        // request (null user) gets the same page.
        HttpResponse<String> nonAdmin = TestHost.get("alice", PAGE);
        assertEquals(200, nonAdmin.statusCode());
        assertTrue(nonAdmin.body().contains("id=\"upm\""));
        assertEquals(0, rows(nonAdmin.body()));
        assertTrue(TestHost.get(null, PAGE).body().contains("id=\"upm\""));
    }

    // Every POST action stops at the Crowd licence check (the licence flags are never written).
    @Test
    void userActionsGiveTheLicenceRefusalAndChangeNothing() throws Exception {
        // Every action gets the same full set of parameters. All five must answer 400 with the
        // same licence message.
        for (String action : new String[] {"delete", "activate", "deactivate", "AddGroupsInUser", "RemoveGroupsFromUser"}) {
            HttpResponse<String> resp = TestHost.post("admin", AJAX, Map.of("action", action, "userName", "dave",
                    "directoryId", "1", "groupsToAdd", "marketing", "groupsToRemove", "developers"));
            assertEquals(400, resp.statusCode(), action);
            assertEquals("Invalid License check logs for more details", resp.body(), action);
        }
        // dave's state as the host seeds it: inactive, in developers, not in marketing. Finding it
        // unchanged shows that none of the posted actions ran.
        assertFalse(directories.findUserByName(1L, "dave").isActive());
        assertTrue(directories.isUserDirectGroupMember(1L, "dave", "developers"));
        assertFalse(directories.isUserDirectGroupMember(1L, "dave", "marketing"));

        // For a non-admin the refusal names admin access rather than the licence, and bob still
        // exists.
        HttpResponse<String> nonAdmin = TestHost.post("alice", AJAX, Map.of("action", "delete", "userName", "bob", "directoryId", "1"));
        assertEquals(400, nonAdmin.statusCode());
        assertEquals("Admin Access Required", nonAdmin.body());
        assertEquals("bob", directories.findUserByName(1L, "bob").getName());
    }

    // The lookups and group actions work on the store.
    @Test
    void lookupsAndGroupActionsWorkOnTheStore() throws Exception {
        // The JSON lists users by "id". The search text "ali" must find alice and leave bob out.
        String users = ajax("action=getUsers&search=ali").body();
        assertTrue(users.contains("\"id\":\"alice\"") && !users.contains("\"bob\""), users);
        String groups = ajax("action=fetchGroups&search=*").body();
        assertTrue(groups.contains("\"id\":\"developers\"") && groups.contains("\"id\":\"marketing\""), groups);
        // split with limit -1 keeps trailing empty parts, so the number of parts minus one is the
        // number of matches. developers must be listed exactly once.
        assertEquals(1, groups.split("\"id\":\"developers\"", -1).length - 1);
        String dev = ajax("action=fetchGroups&search=dev").body();
        assertTrue(dev.contains("\"id\":\"developers\"") && !dev.contains("marketing"), dev);

        // Each settings action answers "Success" and stores its value, which is read back from the
        // settings bean.
        assertEquals("Success", ajax("action=changeSortLastLoginButton&selectedAction=true").body());
        assertTrue(settings.getSortByLastLogin());
        assertEquals("Success", ajax("action=ChangeGroupManagementSelectedAction&selectedAction=groupDeletionAction").body());
        assertEquals("groupDeletionAction", settings.getUserManagementSelectedAction());
        assertEquals("Success", ajax("action=changeGroupManagementCreationSelectedAction&CreationSelectedAction=csvUpload").body());
        assertEquals("csvUpload", settings.getCreationSelection());

        // a group change sent without the page's XSRF token, as a link on another site would send it, is refused
        HttpResponse<String> forged = TestHost.get("admin", AJAX + "?action=bulkCreationGroup&groupsToAdd=i7grpA&selectedDirectory=Confluence+Internal+Directory");
        assertEquals(403, forged.statusCode());
        assertEquals("Invalid XSRF Token", forged.body());
        // Names are separated by semicolons. Created groups come back joined by ", ". The groups
        // that already exist come back with a leading comma, here ",developers".
        String created = ajax("action=bulkCreationGroup&groupsToAdd=i7grpA;i7grpB;developers&selectedDirectory=Confluence+Internal+Directory").body();
        assertTrue(created.contains("\"groupsCreated\":\"i7grpA, i7grpB\"") && created.contains("\"groupsAlreadyExist\":\",developers\""), created);
        assertEquals("i7grpB", directories.findGroupByName(1L, "i7grpB").getName());
        // Deletion takes names separated by commas. Deleting a group that is already gone answers
        // 500.
        assertEquals("Success", ajax("action=BulkDeletionGroup&groupsToDelete=i7grpA,i7grpB&selectedDirectory=Confluence+Internal+Directory").body());
        assertEquals(500, ajax("action=BulkDeletionGroup&groupsToDelete=i7grpA&selectedDirectory=Confluence+Internal+Directory").statusCode());
        for (String group : new String[] {"i7grpA", "i7grpB"}) {
            try {
                directories.findGroupByName(1L, group);
                fail(group + " was not deleted");
            } catch (GroupNotFoundException expected) {
                // deleted
            }
        }

        // The evaluation-licence check answers 400 with its error key.
        HttpResponse<String> eval = ajax("action=CheckEvalLicense");
        assertEquals(400, eval.statusCode());
        assertEquals("Error_User_eval_License", eval.body());
        // A non-admin's lookup gets an empty body instead of JSON.
        assertEquals("", TestHost.get("alice", AJAX + "?action=getUsers&search=ali").body());
    }

    // The regex tester, the debug-log switch and the Crowd log download.
    @Test
    void regexTesterDebugLogSwitchAndLogDownload() throws Exception {
        // The parameters are URL-encoded: %5E is ^ and %5C is a backslash. \d succeeds on
        // developers2, so the tester searches within the name rather than matching the whole name.
        // An empty pattern reports TEST FAILED.
        assertTrue(ajax("action=regexTestingExcludeGroups&regexp=%5Edev.*&groupName=developers").body().contains(">SUCCESS<"));
        assertTrue(ajax("action=regexTestingExcludeGroups&regexp=%5Emark&groupName=developers").body().contains(">FAILURE<"));
        assertTrue(ajax("action=regexTestingExcludeGroups&regexp=%5Cd&groupName=developers2").body().contains(">SUCCESS<"));
        assertTrue(ajax("action=regexTestingExcludeGroups&regexp=&groupName=developers").body().contains("TEST FAILED"));

        String debugLine = "DEBUG [";
        // The exact message doGet logs, matched literally through Pattern.quote and counted by
        // splitting the log on it.
        String servletDebug = "] " + AjaxCallServlet.class.getName() + " - Ajax call servlet doGet Called";
        assertEquals("\"Changes Successful\"", ajax("action=enableDebugLogs&enableDebugLogs=true").body());
        assertTrue(settings.getEnableDebugLogs());
        ajax("action=getUsers&search=ali");
        // crowdLog() itself goes through the servlet's doGet, so while debug is on each call can
        // add lines. That is why the check asks for at least one line.
        int debugLines = crowdLog().split(java.util.regex.Pattern.quote(servletDebug), -1).length - 1;
        assertTrue(debugLines >= 1 && crowdLog().contains(debugLine), "the plug-in's DEBUG lines reach the Crowd log");

        ajax("action=enableDebugLogs&enableDebugLogs=false");
        assertFalse(settings.getEnableDebugLogs());
        // afterSwitch is read after the switch-off call. Lines the switch request wrote are
        // therefore already in the count, and only the later getUsers call is measured.
        int afterSwitch = crowdLog().split(java.util.regex.Pattern.quote(servletDebug), -1).length - 1;
        ajax("action=getUsers&search=ali");
        assertEquals(afterSwitch, crowdLog().split(java.util.regex.Pattern.quote(servletDebug), -1).length - 1, "switched off, no DEBUG line");

        HttpResponse<String> log = ajax("action=downloadCrowdLogs");
        // The log is sent as an attachment with this file name. The body holds the host's startup
        // line.
        assertEquals("attachment; filename=\"atlassian-crowd.log\"", log.headers().firstValue("Content-Disposition").orElse(""));
        assertTrue(log.body().contains("Host started"), log.body());
    }

    /**
     * Fetches the log through the same servlet. The 200 assertion makes a failed download fail the
     * test instead of counting zero lines.
     */
    private static String crowdLog() throws Exception {
        HttpResponse<String> log = ajax("action=downloadCrowdLogs");
        assertEquals(200, log.statusCode());
        return log.body();
    }

    // A CSV upload creates users, updates them, and creates groups in groups mode.
    @Test
    void csvUploadCreatesAndUpdatesUsersAndCreatesGroups() throws Exception {
        // Six columns. In the rows, the Groups field is quoted, so the comma inside the brackets
        // stays within one field.
        String header = "Username,Email,FullName,Groups,Status,Directory\n";
        HttpResponse<String> resp = TestHost.upload("admin", UPLOAD, "csvFile",
                header + "i7csv1,i7csv1@example.com,I7 One,\"[developers,i7csvgrp]\",Active," + INTERNAL + "\n", Map.of());
        // The upload answers 302 to the import/export page and does its work after the response.
        // That is why the effects are waited for.
        assertEquals(302, resp.statusCode());
        assertTrue(resp.headers().firstValue("Location").orElse("").endsWith("/console/secure/plugins/crowd-importexport/importexport.action"));
        TestHost.waitFor(() -> directories.isUserDirectGroupMember(1L, "i7csv1", "i7csvgrp"));
        // UserTemplate copies the stored user so that its display name and active flag can be
        // read.
        UserTemplate created = new UserTemplate(directories.findUserByName(1L, "i7csv1"));
        assertEquals("I7 One", created.getDisplayName());
        assertTrue(created.isActive());
        assertTrue(directories.isUserDirectGroupMember(1L, "i7csv1", "developers"));
        // the upload runs once per CSV row, not once per column: one creation and no update
        TestHost.waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getClassName().startsWith(UploadCSVServlet.class.getName())));
        // The wait above ends when no thread has a frame in UploadCSVServlet or in classes whose
        // names start with it, so these counters are final.
        assertEquals(1, Host.module(UploadCSVServlet.class).getTotalCreations());
        assertEquals(0, Host.module(UploadCSVServlet.class).getTotalUpdations());

        // The same user again, with a new email, name and status, and only marketing in Groups.
        TestHost.upload("admin", UPLOAD, "csvFile",
                header + "i7csv1,one@example.org,I7 Renamed,\"[marketing]\",Inactive," + INTERNAL + "\n", Map.of());
        TestHost.waitFor(() -> !directories.findUserByName(1L, "i7csv1").isActive());
        TestHost.waitFor(() -> directories.isUserDirectGroupMember(1L, "i7csv1", "marketing"));
        assertEquals("one@example.org", directories.findUserByName(1L, "i7csv1").getEmailAddress());
        assertEquals("I7 Renamed", directories.findUserByName(1L, "i7csv1").getDisplayName());
        // An update sets the groups to those listed, so developers is dropped.
        assertFalse(directories.isUserDirectGroupMember(1L, "i7csv1", "developers"));
        // without a Directory column an existing user is found and updated
        TestHost.upload("admin", UPLOAD, "csvFile", "Username,Email,FullName\ni7csv1,two@example.org,I7 Again\n", Map.of());
        assertEquals("two@example.org", directories.findUserByName(1L, "i7csv1").getEmailAddress());

        // With groupsCsvUpload the file has only a Groups column. It creates those groups and
        // redirects to the group-management page.
        HttpResponse<String> groups = TestHost.upload("admin", UPLOAD, "csvFile", "Groups\n\"[i7gA,i7gB]\"\n", Map.of("groupsCsvUpload", "true"));
        assertTrue(groups.headers().firstValue("Location").orElse("").endsWith("/crowd-bulkgroupmanagement/bulkgroupmanagement.action"));
        TestHost.waitFor(() -> exists("i7gA") && exists("i7gB"));
    }

    // A row that fails is reported as an error and the rows after it are still uploaded.
    @Test
    void csvUploadReportsFailedRowsAndGoesOn() throws Exception {
        String header = "Username,Email,FullName,Groups,Status,Directory\n";
        // The upload status is read from the full settings snapshot under this key.
        String status = UserManagementPluginCommonConstants.CSV_UPLOAD_STATUS.getKey();
        // The first row has only two fields and fails. The second row is still created, and the
        // status ends as "error".
        TestHost.upload("admin", UPLOAD, "csvFile", header + "i7once0,i7once0@example.com\n"
                + "i7once1,i7once1@example.com,I7 One,,Active," + INTERNAL + "\n", Map.of());
        assertEquals("error", TestHost.saveSettings().get(status));
        assertEquals("I7 One", directories.findUserByName(1L, "i7once1").getDisplayName());

        // The same kind of row, aimed at another directory. Its refusal also leaves the status as
        // "error".
        TestHost.upload("admin", UPLOAD, "csvFile", header + "i7csv1,i7csv1@example.com,I7 Csv,,Active,Remote Crowd Directory\n", Map.of());
        assertEquals("error", TestHost.saveSettings().get(status), "a user the read-only directory refuses");
    }

    // The all-users list keeps a cached result per search text.
    @Test
    void allUserSearchesWithOtherTextsGiveTheirOwnUsers() throws Exception {
        CommonUserUtils utils = TestHost.bean(CommonUserUtils.class);
        String today = LocalDate.now().toString();
        // The date range runs from the epoch through today, with the "bothUser" login filter. This
        // first search leaves a result for "ali".
        assertEquals("alice", utils.getAllUsersWithAllUserCase("ali", true, false, 0L, "1970-01-01", today, 0, "bothUser").get(0).getName());
        List<UserTemplate> bob = utils.getAllUsersWithAllUserCase("bob", true, false, 0L, "1970-01-01", today, 0, "bothUser");
        // A second text must list only bob. Reusing the "ali" result would give alice.
        assertEquals(List.of("bob"), bob.stream().map(UserTemplate::getName).toList());
    }

    // Behind the licence check, on the host's servlet: delete, AddGroupsInUser and RemoveGroupsFromUser.
    @Test
    void deleteAndGroupActionsChangeTheStoreAndSpareAdmins() throws Exception {
        addUser("i7once0", true);
        addUser("i7once1", true);
        directories.addUserToGroup(1L, "i7once0", "developers");
        AjaxCallServlet servlet = Host.module(AjaxCallServlet.class);
        // One request proxy serves both group calls. getParameter answers from this map, and every
        // other method returns null.
        Map<String, String> params = Map.of("userName", "i7once0", "directoryId", "1", "groupsToAdd", "marketing,developers",
                "groupsToRemove", "developers");
        HttpServletRequest req = proxy(HttpServletRequest.class, (name, args) -> name.equals("getParameter") ? params.get(args[0]) : null);

        // groupsToAdd includes developers, which the user already holds. marketing must be added.
        invoke(servlet, "AddGroupsInUser", new Class<?>[] {Long.class, HttpServletRequest.class, HttpServletResponse.class}, 1L, req);
        assertTrue(directories.isUserDirectGroupMember(1L, "i7once0", "marketing"));
        // This method takes the action name as its first argument.
        invoke(servlet, "RemoveGroupsFromUser", new Class<?>[] {String.class, HttpServletRequest.class, HttpServletResponse.class},
                "RemoveGroupsFromUser", req);
        assertFalse(directories.isUserDirectGroupMember(1L, "i7once0", "developers"));
        assertTrue(directories.isUserDirectGroupMember(1L, "i7once0", "marketing"));
        // The admin's removal from crowd-administrators is refused with Error_User_Is_Admin, and
        // the membership stays.
        HttpServletRequest adminReq = proxy(HttpServletRequest.class, (name, args) -> name.equals("getParameter")
                ? Map.of("userName", "admin", "directoryId", "1", "groupsToRemove", "crowd-administrators").get(args[0]) : null);
        FakeResponse adminRemoval = invoke(servlet, "RemoveGroupsFromUser", new Class<?>[] {String.class, HttpServletRequest.class,
                HttpServletResponse.class}, "RemoveGroupsFromUser", adminReq);
        assertEquals("Error_User_Is_Admin", adminRemoval.body.toString(StandardCharsets.UTF_8));
        assertTrue(directories.isUserDirectGroupMember(1L, "admin", "crowd-administrators"));

        // deleteUsers(name, directory id, response) reports success in the body and removes the
        // user.
        FakeResponse deleted = invoke(servlet, "deleteUsers", new Class<?>[] {String.class, Long.class, HttpServletResponse.class}, "i7once1", 1L);
        assertEquals("Successfully Deleted user i7once1", deleted.body.toString(StandardCharsets.UTF_8));
        assertFalse(exists(() -> directories.findUserByName(1L, "i7once1")));
        // Deleting admin answers 500, and the account remains.
        FakeResponse admin = invoke(servlet, "deleteUsers", new Class<?>[] {String.class, Long.class, HttpServletResponse.class}, "admin", 1L);
        assertEquals(500, admin.status);
        assertTrue(exists(() -> directories.findUserByName(1L, "admin")));
    }

    /** Calls a private method of the servlet with these arguments and a fresh response as the last one. */
    private static FakeResponse invoke(Object servlet, String name, Class<?>[] types, Object... args) throws Exception {
        // getDeclaredMethod searches only the servlet's own class, and setAccessible opens private
        // methods.
        Method method = servlet.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        FakeResponse response = new FakeResponse();
        // copyOf pads with one null slot, which the response proxy fills. The types must therefore
        // end with HttpServletResponse.
        Object[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = response.proxy();
        // An exception thrown inside the method arrives wrapped in InvocationTargetException.
        method.invoke(servlet, all);
        return response;
    }

    // activateOrDeactivateUser (behind the licence check): an active user is answered once; admins are refused.
    @Test
    void activateOfAnActiveUserAnswersOnceAndAdminsAreKept() throws Exception {
        addUser("i7once0", true);
        AjaxCallServlet servlet = Host.module(AjaxCallServlet.class);
        Method method = AjaxCallServlet.class.getDeclaredMethod("activateOrDeactivateUser", String.class, Long.class, String.class, HttpServletResponse.class);
        method.setAccessible(true);

        FakeResponse active = new FakeResponse();
        // Activating a user who is already active answers 200. The single message shows it was
        // answered once, because a write after close would throw and a later setStatus is ignored.
        method.invoke(servlet, "i7once0", 1L, "activate", active.proxy());
        assertEquals(200, active.status);
        assertEquals("User i7once0 is Active", active.body.toString(StandardCharsets.UTF_8));

        FakeResponse deactivated = new FakeResponse();
        method.invoke(servlet, "i7once0", 1L, "deactivate", deactivated.proxy());
        assertEquals("User i7once0 deactivated Successfully", deactivated.body.toString(StandardCharsets.UTF_8));
        assertFalse(directories.findUserByName(1L, "i7once0").isActive());

        FakeResponse activated = new FakeResponse();
        method.invoke(servlet, "i7once0", 1L, "activate", activated.proxy());
        assertEquals("User i7once0 activated Successfully", activated.body.toString(StandardCharsets.UTF_8));
        assertTrue(directories.findUserByName(1L, "i7once0").isActive());

        FakeResponse admin = new FakeResponse();
        // Deactivating admin is refused with 500, and the account stays active.
        method.invoke(servlet, "admin", 1L, "deactivate", admin.proxy());
        assertEquals(500, admin.status);
        assertEquals("User admin is admin", admin.body.toString(StandardCharsets.UTF_8));
        assertTrue(directories.findUserByName(1L, "admin").isActive());
    }

    /**
     * Always runs as admin and always carries the console page's XSRF token.
     */
    private static HttpResponse<String> ajax(String query) throws Exception {
        return TestHost.getWithToken("admin", PAGE, AJAX + "?" + query);
    }

    /**
     * With limit -1, a row marker at the very end still counts. For example, two markers give
     * three parts, and 3 - 1 = 2.
     */
    private static int rows(String html) {
        return html.split("<tr class=\"user\">", -1).length - 1;
    }

    /**
     * Adds the user to directory 1 with no password. The display name equals the user name.
     */
    private void addUser(String name, boolean active) throws Exception {
        UserTemplate user = new UserTemplate(name, 1L);
        user.setDisplayName(name);
        user.setEmailAddress(name + "@example.com");
        user.setActive(active);
        directories.addUser(1L, user, PasswordCredential.NONE);
    }

    private void removeUser(String name) throws Exception {
        try {
            directories.removeUser(1L, name);
        } catch (UserNotFoundException e) {
            // not created by this test
        }
    }

    private boolean exists(String group) throws Exception {
        return exists(() -> directories.findGroupByName(1L, group));
    }

    /**
     * Only the two not-found exceptions mean false. Any other exception fails the test.
     */
    private static boolean exists(Callable<?> lookup) throws Exception {
        try {
            return lookup.call() != null;
        } catch (GroupNotFoundException | UserNotFoundException e) {
            return false;
        }
    }

    /**
     * Receives the called method's name and arguments. What it returns becomes the proxy method's
     * result.
     */
    private interface Answer {
        Object answer(String method, Object[] args) throws Exception;
    }

    /**
     * Every interface method is routed by name. If null is returned for a method with a primitive
     * return type, the proxy throws NullPointerException, so such methods need their own case.
     */
    private static <T> T proxy(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (self, method, args) -> answer.answer(method.getName(), args)));
    }

    /** A response that keeps status and body, and refuses writes after its stream is closed, as a container does. */
    private static final class FakeResponse {
        /**
         * A response starts with status 200, as a container's does.
         */
        int status = 200;
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        /**
         * Shared by the stream and the proxy. Closing the stream also freezes the status and marks
         * the response as committed.
         */
        boolean closed;

        HttpServletResponse proxy() {
            ServletOutputStream out = new ServletOutputStream() {
                @Override
                public void write(int b) throws IOException {
                    // A write after close throws, so a second answer after the first is closed
                    // fails inside the servlet.
                    if (closed) {
                        throw new IOException("Closed");
                    }
                    body.write(b);
                }

                @Override
                public void close() {
                    // Only sets the flag. The body stays readable for the assertions.
                    closed = true;
                }

                @Override
                public boolean isReady() {
                    // Writes go straight into memory, so the stream is always ready and the
                    // listener is never used.
                    return true;
                }

                @Override
                public void setWriteListener(WriteListener listener) {
                }
            };
            return CrowdConsoleTest.proxy(HttpServletResponse.class, (name, args) -> {
                switch (name) {
                    case "setStatus":
                        // A status set after close is ignored, so the status that was in place
                        // when the body was sent is the one that stays.
                        if (!closed) {
                            status = (Integer) args[0];
                        }
                        return null;
                    case "getOutputStream":
                        return out;
                    case "isCommitted":
                        return closed;
                    // Headers, content type and any other call are accepted and ignored.
                    default:
                        return null;
                }
            });
        }
    }
}
