package crowd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.crowd.model.user.UserTemplate;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginHandler;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;
import com.lanvirio.usermanagement.servlet.AjaxCallServlet;

import host.DirectoryServices;
import host.DirectoryStore;
import host.Host;
import host.SignIn;
import host.TestHost;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The Crowd Ajax, export, audit-log export and CSV upload servlets at /crowd. */
class CrowdServletsTest {

    private static final String SERVLET = "/crowd/plugins/servlet/usermanagement/";

    private static String get(String query) throws Exception {
        HttpResponse<String> response = TestHost.get("admin", SERVLET + "ajaxcall?" + query);
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    private static DirectoryStore store() {
        TestHost.host();
        return DirectoryServices.store();
    }

    private static String q(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    @Test
    void userActionsStopAtTheLicenceAndChangeTheStoreBehindIt() throws Exception {
        DirectoryStore store = store();
        for (String action : List.of("activate", "deactivate", "delete", "RemoveGroupsFromUser", "AddGroupsInUser", "userAndGroupAction")) {
            HttpResponse<String> response = TestHost.post("admin", SERVLET + "ajaxcall", Map.of("action", action,
                    "userNames", "[[\"dave\",1],[\"bob\",1]]", "groupsToAdd", "marketing", "groupsToRemove", "marketing",
                    "userAction", "activate", "groupAction", "Add Groups to the User", "selectedGroup", "marketing"));
            assertEquals(400, response.statusCode(), action);
            assertEquals("Invalid License check logs for more details", response.body(), action);
        }
        HttpResponse<String> noUsers = TestHost.post("admin", SERVLET + "ajaxcall", Map.of("action", "delete"));
        assertEquals(400, noUsers.statusCode());
        assertEquals("Invalid License check logs for more details", noUsers.body());
        assertFalse(store.user(1, "dave").isActive());
        assertTrue(store.user(1, "bob").isActive());
        assertTrue(store.isDirectMember(1, "bob", "marketing"));
        assertFalse(store.isDirectMember(1, "dave", "marketing"));

        HttpResponse<String> user = TestHost.post("alice", SERVLET + "ajaxcall", Map.of("action", "activate", "userNames", "[]"));
        assertEquals("Admin Access Required", user.body());

        // Behind the check: the actions of doPost's switch on the servlet the host serves, as the signed-in admin.
        Map<String, Object> saved = TestHost.saveSettings();
        Map<String, Long> users = new LinkedHashMap<>();
        for (String name : List.of("i6b-x", "i6b-y")) {
            UserTemplate template = new UserTemplate(name, 1);
            template.setActive(true);
            store.addUser(1, template, null);
            users.put(name, 1L);
        }
        users.put("admin", 1L);
        SignIn.enter("admin");
        try {
            String added = behindTheCheck("addGroupsInUser", users, Map.of("groupsToAdd", "developers,marketing"));
            assertTrue(added.contains("i6b-y;Success;Successfully added to group : marketing"), added);
            assertTrue(store.isDirectMember(1, "i6b-x", "developers") && store.isDirectMember(1, "i6b-y", "marketing"));

            String removed = behindTheCheck("removeGroupsFromUser", users, Map.of("groupsToRemove", "marketing"));
            assertTrue(removed.contains("admin;Failure;User is Admin"), removed);
            assertFalse(store.isDirectMember(1, "i6b-x", "marketing") || store.isDirectMember(1, "i6b-y", "marketing"));
            assertTrue(store.isDirectMember(1, "i6b-x", "developers"));

            behindTheCheck("userAndGroupAction", users, Map.of("userAction", "deactivate", "groupAction", "Remove Groups from User", "selectedGroup", "developers"));
            assertFalse(store.user(1, "i6b-x").isActive() || store.isDirectMember(1, "i6b-y", "developers"));
            assertTrue(store.user(1, "admin").isActive());

            String deleted = behindTheCheck("deleteUsers", users, Map.of());
            assertTrue(deleted.contains("i6b-y;Success;User deleted successfully."), deleted);
            assertNull(store.user("i6b-x"));
            assertNull(store.user("i6b-y"));
            assertNotNull(store.user("admin"));

            List<String> logs = TestHost.bean(UserManagementPluginSettings.class).getAuditLogs();
            for (String entry : List.of("i6b-x successfully added to group: developers", "i6b-y successfully removed from group: marketing",
                    "Deactivated user: i6b-y", "i6b-x successfully removed from group: developers", "User deleted: i6b-x", "Operation failed: admin is Admin")) {
                assertTrue(logs.stream().anyMatch(log -> log.contains("\"username\":\"admin\"") && log.contains(entry)), entry);
            }
        } finally {
            SignIn.leave();
            for (String name : List.of("i6b-x", "i6b-y")) {
                if (store.user(name) != null) {
                    store.removeUser(1, name);
                }
            }
            TestHost.restoreSettings(saved);
        }
    }

    /** Runs a private user action of the Ajax servlet the host serves, with the given parameters; gives its answer. */
    private static String behindTheCheck(String method, Map<String, Long> users, Map<String, String> parameters) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ServletOutputStream out = new ServletOutputStream() {
            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener listener) {
            }

            @Override
            public void write(int b) {
                body.write(b);
            }
        };
        Object request = Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, m, args) -> m.getName().equals("getParameter") ? parameters.get(args[0]) : null);
        Object response = Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class},
                (proxy, m, args) -> m.getName().equals("getOutputStream") ? out : null);
        Method action = Arrays.stream(AjaxCallServlet.class.getDeclaredMethods()).filter(m -> m.getName().equals(method)).findFirst().orElseThrow();
        action.setAccessible(true);
        action.invoke(Host.module(AjaxCallServlet.class), action.getParameterCount() == 2 ? new Object[] {users, response} : new Object[] {users, request, response});
        return body.toString(StandardCharsets.UTF_8);
    }

    @Test
    void lookupsAndGroupActionsWorkOnTheStore() throws Exception {
        DirectoryStore store = store();
        UserManagementPluginSettings settings = TestHost.bean(UserManagementPluginSettings.class);

        String users = get("action=getUsers&search=ali");
        assertTrue(users.contains("\"id\":\"alice\""), users);
        assertFalse(users.contains("bob"), users);
        String groups = get("action=fetchGroups&search=*");
        assertTrue(groups.contains("\"text\":\"developers\"") && groups.contains("\"text\":\"crowd-administrators\""), groups);
        String dev = get("action=fetchGroups&search=dev");
        assertTrue(dev.contains("\"text\":\"developers\"") && !dev.contains("marketing"), dev);

        Boolean sort = settings.getSortByLastLogin();
        String selected = settings.getUserManagementSelectedAction();
        String creation = settings.getCreationSelection();
        try {
            assertEquals("Success", get("action=changeSortLastLoginButton&selectedAction=" + !Boolean.TRUE.equals(sort)));
            assertEquals(!Boolean.TRUE.equals(sort), settings.getSortByLastLogin());
            assertEquals("Success", get("action=ChangeGroupManagementSelectedAction&selectedAction=i6bDeletion"));
            assertEquals("i6bDeletion", settings.getUserManagementSelectedAction());
            assertEquals("Success", get("action=changeGroupManagementCreationSelectedAction&CreationSelectedAction=i6bCreation"));
            assertEquals("i6bCreation", settings.getCreationSelection());
        } finally {
            settings.setSortByLastLogin(Boolean.TRUE.equals(sort));
            settings.setUserManagementSelectedAction(selected);
            settings.setCreationSelection(creation);
        }

        int createdCount = settings.getCreatedGroupsCount();
        int deletedCount = settings.getDeletedGroupsCount();
        String created = get("action=bulkCreationGroup&groupsToAdd=" + q("i6b-one;i6b-two;developers")
                + "&selectedDirectory=" + q("Confluence Internal Directory"));
        assertTrue(created.contains("\"groupsCreated\":\"i6b-one, i6b-two\""), created);
        assertTrue(created.contains("\"groupsAlreadyExist\":\",developers\""), created);
        assertNotNull(store.group(1, "i6b-one"));

        String csv = get("action=exportGroupsCsv");
        assertTrue(csv.startsWith("Groups,Directory"), csv);
        assertTrue(csv.contains("[i6b-two],Confluence Internal Directory"), csv);
        assertTrue(csv.contains("[developers],Remote Crowd Directory"), csv);

        get("action=BulkDeletionGroup&groupsToDelete=" + q("i6b-one,i6b-two,crowd-administrators")
                + "&selectedDirectory=" + q("Confluence Internal Directory"));
        assertNull(store.group("i6b-one"));
        assertNull(store.group("i6b-two"));
        assertNotNull(store.group("crowd-administrators"));
        assertEquals(createdCount + 2, settings.getCreatedGroupsCount());
        assertEquals(deletedCount + 2, settings.getDeletedGroupsCount());
        settings.setCreatedGroupsCount(createdCount);
        settings.setDeletedGroupsCount(deletedCount);

        assertTrue(get("action=regexTestingExcludeGroups&regexp=" + q("^dev") + "&groupName=developers").contains("PATTERN FOUND"));
        assertTrue(get("action=regexTestingExcludeGroups&regexp=" + q("^dev") + "&groupName=marketing").contains("PATTERN NOT FOUND"));
        assertTrue(get("action=regexTestingExcludeGroups&regexp=" + q("^dev\\w+s$") + "&groupName=developers").contains("PATTERN FOUND"));

        HttpResponse<String> eval = TestHost.get("admin", SERVLET + "ajaxcall?action=CheckEvalLicense");
        assertEquals(400, eval.statusCode());
        assertEquals("Error_User_eval_License", eval.body());

        List<String> logs = settings.getAuditLogs();
        try {
            TestHost.bean(UserManagementPluginHandler.class).storeAuditLogs("admin", "127.0.0.1", "I6B", "to clear", "Success");
            get("action=clearAuditLogs");
            assertTrue(settings.getAuditLogs().isEmpty());
        } finally {
            settings.setAuditLogs(logs);
        }
    }

    @Test
    void userExportIsTriggeredAndDownloadedWithTheChosenColumns() throws Exception {
        HttpResponse<String> started = TestHost.send("admin", HttpRequest.newBuilder(URI.create(TestHost.host().url()
                + SERVLET + "triggerexport?Name=true&Email=true&Status=true&LastLoginDate=true&userSearchFilter=all"))
                .header("Referer", TestHost.host().url() + "/crowd/plugins/servlet/usermanagement/configure").GET());
        assertEquals("{\"status\":\"started\"}", started.body());
        HttpResponse<String> csv = awaitExport();
        assertTrue(csv.headers().firstValue("Content-Type").orElse("").startsWith("text/csv"));
        List<String> lines = List.of(csv.body().split("\r\n"));
        assertEquals("Username,Email,Status,LastLoginDate", lines.get(0));
        assertTrue(lines.contains("carol,carol@example.com,Active,Never Logged In"), csv.body());
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("dave,dave@example.com,Inactive,") && !line.endsWith("Never Logged In")), csv.body());
        assertTrue(lines.contains("frank,frank@example.com,Active,Never Logged In"), csv.body());
        assertEquals(404, TestHost.get("admin", SERVLET + "downloadexport").statusCode());
        // A file still being written (no done marker yet) is neither served nor deleted.
        Path writing = Path.of(System.getProperty("java.io.tmpdir"), "export_admin.csv");
        Files.writeString(writing, "Username\n");
        try {
            assertEquals(404, TestHost.get("admin", SERVLET + "downloadexport").statusCode());
            assertTrue(Files.exists(writing));
        } finally {
            Files.deleteIfExists(writing);
        }

        // Without the bulk page as referer: every user of every directory, groups looked up when chosen.
        TestHost.get("admin", SERVLET + "triggerexport?Groups=true&Directory=true");
        List<String> groups = List.of(awaitExport().body().split("\r\n"));
        assertEquals("Groups,Directory", groups.get(0));
        assertTrue(groups.contains("\"[confluence-users,developers]\",Remote Crowd Directory"), groups.toString());
        assertTrue(groups.contains("\"[confluence-administrators,confluence-users,crowd-administrators]\",Confluence Internal Directory"), groups.toString());

        // A login date range that no found user has logged in within gives an empty export.
        Map<String, Object> saved = TestHost.saveSettings();
        TestHost.bean(UserManagementPluginSettings.class).setStart_date_lastLoginTime("2000-01-01");
        try {
            HttpResponse<String> none = TestHost.send("admin", HttpRequest.newBuilder(URI.create(TestHost.host().url()
                    + SERVLET + "triggerexport?Name=true&usernameSearchKeyword=carol"))
                    .header("Referer", TestHost.host().url() + "/crowd/plugins/servlet/usermanagement/configure").GET());
            assertEquals("{\"status\":\"started\"}", none.body());
            assertEquals("Username", awaitExport().body().trim());
        } finally {
            TestHost.restoreSettings(saved);
        }
    }

    /** Polls the signed-in admin's export until it is ready (another user's is not), then downloads it. */
    private static HttpResponse<String> awaitExport() throws Exception {
        TestHost.waitFor(() -> TestHost.get("admin", SERVLET + "downloadexport?check=true").statusCode() == 200);
        assertEquals(204, TestHost.get("alice", SERVLET + "downloadexport?check=true").statusCode());
        HttpResponse<String> csv = TestHost.get("admin", SERVLET + "downloadexport");
        assertEquals(200, csv.statusCode());
        return csv;
    }

    @Test
    void auditLogCsvDownloads() throws Exception {
        TestHost.bean(UserManagementPluginHandler.class).storeAuditLogs("admin", "10.0.0.6", "I6B Export", "one, two", "Success");
        HttpResponse<String> csv = TestHost.get("admin", SERVLET + "auditlogsexport?username=admin&ip=&action=" + q("I6B Export")
                + "&status=" + q("All Status") + "&period=" + q("All Days"));
        assertEquals(200, csv.statusCode());
        String[] lines = csv.body().split("\n");
        assertEquals("Sr.no,Username,Date,IP Address,Action,Description,Status", lines[0]);
        assertEquals(2, lines.length, csv.body());
        assertTrue(lines[1].startsWith("1,admin,") && lines[1].endsWith(",10.0.0.6,I6B Export,one; two,Success"), lines[1]);
        assertEquals("Error_Admin_Privilege", TestHost.get("alice", SERVLET + "auditlogsexport").body());
    }

    @Test
    void csvUploadCreatesAndUpdatesUsersAndGroups() throws Exception {
        DirectoryStore store = store();
        UserTemplate existing = new UserTemplate("i6b-old", 1);
        existing.setDisplayName("Old Name");
        existing.setEmailAddress("old@example.com");
        existing.setActive(true);
        store.addUser(1, existing, null);
        try {
            String csv = "Username,Email,FullName,Groups,Status,Directory\n"
                    + "i6b-new,new@example.com,New User,\"[i6b-upload, developers]\",Active,Confluence Internal Directory\n"
                    + "i6b-old,changed@example.com,Changed Name,[i6b-upload],Inactive,Confluence Internal Directory\n";
            HttpResponse<String> upload = TestHost.upload("admin", SERVLET + "uploadcsv", "csvFile", csv, Map.of());
            assertEquals(302, upload.statusCode());
            String location = upload.headers().firstValue("Location").orElse("");
            assertTrue(location.startsWith(TestHost.host().url() + "/crowd/plugins/servlet/usermanagement/importexport?importStarted=true"), location);
            // The redirect lands on the bulk page (mapped at /importexport too), which gives its Crowd licence refusal.
            assertEquals(403, TestHost.get("admin", location.substring(TestHost.host().url().length())).statusCode());
            String job = awaitJob(location);
            assertTrue(job.startsWith("{\"status\":\"COMPLETED\",\"totalRows\":2,\"processedRows\":2,\"successCount\":2,\"errorCount\":0,"), job);

            assertEquals("New User", store.user(1, "i6b-new").getDisplayName());
            assertTrue(store.isDirectMember(1, "i6b-new", "developers"));
            assertTrue(store.isDirectMember(1, "i6b-new", "i6b-upload"));
            assertEquals("changed@example.com", store.user(1, "i6b-old").getEmailAddress());
            assertFalse(store.user(1, "i6b-old").isActive());
            assertTrue(store.isDirectMember(1, "i6b-old", "i6b-upload"));

            HttpResponse<String> groups = TestHost.upload("admin", SERVLET + "uploadcsv", "csvFile",
                    "Groups\n[i6b-uploaded-group]\n", Map.of("groupsCsvUpload", "true"));
            String groupLocation = groups.headers().firstValue("Location").orElse("");
            assertTrue(groupLocation.contains("/plugins/servlet/usermanagement/groupmanagement?importStarted=true"), groupLocation);
            assertTrue(awaitJob(groupLocation).contains("\"status\":\"COMPLETED\",\"totalRows\":1,\"processedRows\":1,\"successCount\":1,"));
            assertNotNull(store.group(1, "i6b-uploaded-group"));

            // Without a Status column users keep their state and new ones are created active; the uploader is audited.
            HttpResponse<String> noStatus = TestHost.upload("admin", SERVLET + "uploadcsv", "csvFile",
                    "Username,Email\ni6b-new,new@example.com\ni6b-plain,plain@example.com\n", Map.of());
            assertTrue(awaitJob(noStatus.headers().firstValue("Location").orElse("")).contains("\"successCount\":2,"));
            assertTrue(store.user(1, "i6b-new").isActive() && store.user(1, "i6b-plain").isActive());
            assertTrue(TestHost.bean(UserManagementPluginSettings.class).getAuditLogs().stream()
                    .anyMatch(log -> log.contains("\"username\":\"admin\"") && log.contains("Users CSV import completed")));
        } finally {
            for (String user : List.of("i6b-new", "i6b-old", "i6b-plain")) {
                if (store.user(user) != null) {
                    store.removeUser(1, user);
                }
            }
            for (String group : List.of("i6b-upload", "i6b-uploaded-group")) {
                if (store.group(group) != null) {
                    store.removeGroup(1, group);
                }
            }
        }
        assertEquals(404, TestHost.get("admin", SERVLET + "uploadcsv?jobId=none").statusCode());
    }

    @Test
    void csvUploadCountsBadRowsAndStillCompletes() throws Exception {
        DirectoryStore store = store();
        String csv = "Username,Email,FullName,Status,Directory\n"
                + "i6b-nomail,,No Mail,Active,Confluence Internal Directory\n"
                + "erin,erin@example.com,Erin Changed,Active,Remote Crowd Directory\n"
                + "i6b-lost,lost@example.com,Lost Dir,Active,No Such Directory\n";
        try {
            HttpResponse<String> upload = TestHost.upload("admin", SERVLET + "uploadcsv", "csvFile", csv, Map.of());
            String job = awaitJob(upload.headers().firstValue("Location").orElse(""));
            assertTrue(job.startsWith("{\"status\":\"COMPLETED\",\"totalRows\":3,\"processedRows\":3,\"successCount\":1,\"errorCount\":2,"), job);
            assertTrue(job.contains("Missing username/email at row 1, Directory not writable at row 2, "
                    + "Directory 'No Such Directory' not found for row 3, using: Confluence Internal Directory"), job);
            assertNull(store.user("i6b-nomail"));
            assertEquals("Erin Evans", store.user(2, "erin").getDisplayName());
            assertEquals("Lost Dir", store.user(1, "i6b-lost").getDisplayName());
        } finally {
            if (store.user("i6b-lost") != null) {
                store.removeUser(1, "i6b-lost");
            }
        }
    }

    /** Polls the import job named in the redirect until it leaves RUNNING; gives its status JSON. */
    private static String awaitJob(String location) throws Exception {
        Matcher id = Pattern.compile("jobId=([0-9a-f-]+)").matcher(location);
        assertTrue(id.find(), location);
        AtomicReference<String> body = new AtomicReference<>("");
        TestHost.waitFor(() -> {
            HttpResponse<String> job = TestHost.get("admin", SERVLET + "uploadcsv?jobId=" + id.group(1));
            assertEquals(200, job.statusCode());
            body.set(job.body());
            return body.get().contains("\"status\":\"COMPLETED\"") || body.get().contains("\"status\":\"FAILED\"");
        });
        return body.get();
    }
}
