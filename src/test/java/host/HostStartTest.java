package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvirio.usermanagement.confluence.common.UserManagementPluginHandler;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HostStartTest {

    @Test
    void adminSignsInAndAnAuditEntryIsReadBack() throws Exception {
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        HttpResponse<String> login = browser.send(HttpRequest.newBuilder(URI.create(TestHost.host().url() + "/dologin.action"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(TestHost.form(Map.of("os_username", "admin", "os_password", "admin")))).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(302, login.statusCode());
        HttpResponse<String> wrong = TestHost.post(null, "/dologin.action", Map.of("os_username", "admin", "os_password", "nope"));
        assertEquals(401, wrong.statusCode());

        TestHost.bean(UserManagementPluginHandler.class).storeAuditLogs("admin", "127.0.0.1", "Host Start", "signed in", "successful");
        UserManagementPluginSettings settings = TestHost.bean(UserManagementPluginSettings.class);
        List<String> shown = settings.getLogsToDisplay(settings.getAuditLogs(), "admin", "", "Host Start", "All Status", "All Days");
        assertEquals(1, shown.size());
        assertTrue(shown.get(0).contains("\"description\":\"signed in\""));
    }
}
