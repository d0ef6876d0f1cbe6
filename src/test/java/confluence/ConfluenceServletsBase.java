/*
 * Shared base for the servlet tests. @BeforeEach captures the host's directory store, the plugin
 * settings bean and a settings snapshot. @AfterEach clears any licence, restores the settings and
 * removes the users and groups that subclasses recorded in createdUsers and createdGroups. Helpers
 * create users with a backdated last-login attribute, install a fake UPM licence, send Ajax GETs
 * that carry the bulk page's XSRF token, and check status, body and redirect location.
 */
package confluence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;

import host.DirectoryServices;
import host.DirectoryStore;
import host.HostPluginLicenseManager;
import host.Services;
import host.TestHost;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** Shared set-up for the Confluence servlet tests: own users, a paid UPM licence on demand, settings restored. */
abstract class ConfluenceServletsBase {

    static final String SERVLETS = "/plugins/servlet/usermanagement/";
    /**
     * One day in milliseconds; the 24L keeps the product long, so lastLoginDaysAgo * DAY cannot
     * overflow int (300 days is 25,920,000,000 ms).
     */
    static final long DAY = 24L * 60 * 60 * 1000;
    Map<String, Object> savedSettings;
    /**
     * Maps name to directory id in creation order; creating the same name twice keeps only the
     * last directory.
     */
    final Map<String, Long> createdUsers = new LinkedHashMap<>();
    /**
     * Group names only: restore() removes each one from directory 1.
     */
    final List<String> createdGroups = new ArrayList<>();
    DirectoryStore store;
    UserManagementPluginSettings settings;

    @BeforeEach
    void saveSettings() {
        TestHost.host();
        store = DirectoryServices.store();
        settings = TestHost.bean(UserManagementPluginSettings.class);
        savedSettings = TestHost.saveSettings();
    }

    @AfterEach
    void restore() {
        // The licence is cleared first, so a failure during cleanup cannot leave it set for the
        // next test.
        HostPluginLicenseManager.setLicense(null);
        TestHost.restoreSettings(savedSettings);
        createdUsers.forEach((name, directory) -> {
            try {
                store.removeUser(directory, name);
            } catch (Exception e) {
                // deleted by the test itself
            }
        });
        for (String group : createdGroups) {
            try {
                // A group that was never created or was already removed throws here; the exception
                // is swallowed.
                store.removeGroup(1, group);
            } catch (Exception e) {
                // deleted by the test itself
            }
        }
    }

    static PluginSettings pluginSettings() {
        return Services.get(PluginSettings.class);
    }

    /** A UPM licence as a test hands it in: valid or not, evaluation or paid, 500 users. */
    static void licence(boolean valid, boolean evaluation) {
        // The fake licence is a subscription exactly when it is not an evaluation, reports edition
        // 500 and never reports an error.
        HostPluginLicenseManager.setLicense(new PluginLicense() {
            public boolean isValid() {
                return valid;
            }

            public boolean isEvaluation() {
                return evaluation;
            }

            public boolean isSubscription() {
                return !evaluation;
            }

            public Option<Integer> getEdition() {
                return Option.some(500);
            }

            public Option<LicenseError> getError() {
                return Option.none();
            }
        });
    }

    /** Creates a user (password = name), removed after the test; lastLoginDaysAgo < 0 means never. */
    void user(String name, long directory, boolean active, int lastLoginDaysAgo, String... groups) throws Exception {
        // The password is the user's name, which the login tests submit.
        UserTemplate template = new UserTemplate(name, directory);
        template.setActive(active);
        template.setEmailAddress(name + "@example.com");
        store.addUser(directory, template, name);
        createdUsers.put(name, directory);
        for (String group : groups) {
            store.addMembership(directory, name, group);
        }
        // A negative value leaves the last-login attribute unset, which the bulk page shows as
        // Never Logged In.
        if (lastLoginDaysAgo >= 0) {
            store.setUserAttribute(directory, name, DirectoryStore.LAST_AUTHENTICATED,
                    String.valueOf(System.currentTimeMillis() - lastLoginDaysAgo * DAY));
        }
    }

    boolean active(String name) {
        return store.user(name).isActive();
    }

    /**
     * Returns capture group 1 of every match, in page order; the regex must contain a capture
     * group.
     */
    static List<String> all(String regex, String text) {
        List<String> found = new ArrayList<>();
        Matcher matcher = Pattern.compile(regex).matcher(text);
        while (matcher.find()) {
            found.add(matcher.group(1));
        }
        return found;
    }

    static HttpResponse<String> ajax(String user, String query) throws Exception {
        // The first path is the page the XSRF token is taken from, the second is the Ajax call
        // that carries it.
        return TestHost.getWithToken(user, SERVLETS + "bulkusermanagementaction", SERVLETS + "ajaxcalls?" + query);
    }

    static void assertResponse(int status, String body, HttpResponse<String> response) {
        assertEquals(status, response.statusCode(), response.body());
        // A null body checks only the status.
        if (body != null) {
            assertEquals(body, response.body());
        }
    }

    static void assertRedirect(String location, HttpResponse<String> response) {
        assertEquals(302, response.statusCode());
        // Compares only the end of the Location header, so the host part of an absolute URL does
        // not matter.
        assertTrue(response.headers().firstValue("Location").orElse("").endsWith(location), response.headers().toString());
    }
}
