/*
 * Keeps one host for all tests in the JVM, started lazily on first use with a new temporary home.
 * It gives tests the host's Spring beans, a snapshot and restore of the plug-in settings, a
 * polling wait, and HTTP helpers. Every request goes through send, which adds Basic authentication
 * using the user name as the password. getWithToken first loads a page to pick up its XSRF token
 * and session cookie, then sends both on a second request.
 */
package host;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginCommonConstants;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** One stand-in host per test run, started on a free port, and HTTP calls to it as a signed-in user. */
public final class TestHost {

    /**
     * Shared by every test class; created once by host() and not stopped here.
     */
    private static Host host;

    private TestHost() {
    }

    public static synchronized Host host() {
        // Synchronized so that concurrent first callers start only one host. A failed start is
        // wrapped, and because host stays null, the next call tries again.
        if (host == null) {
            try {
                host = Host.start(0, Files.createTempDirectory("host-home"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return host;
    }

    public static <T> T bean(Class<T> type) {
        // Starts the host first if needed; Spring's getBean throws if the context has no bean of
        // that type.
        return host().spring().getBean(type);
    }

    /** Every setting stored under the plug-in's keys (audit logs and offline key included), for restoreSettings. */
    public static Map<String, Object> saveSettings() {
        var store = Services.get(PluginSettingsFactory.class).createGlobalSettings();
        Map<String, Object> saved = new HashMap<>();
        for (UserManagementPluginCommonConstants key : UserManagementPluginCommonConstants.values()) {
            // Whatever get returns, null included, is kept, so restoreSettings writes every key
            // back and not only the keys that had values.
            saved.put(key.getKey(), store.get(key.getKey()));
        }
        saved.put(UserManagementPluginCommonConstants.OFFLINE_LICENSE_KEY, store.get(UserManagementPluginCommonConstants.OFFLINE_LICENSE_KEY));
        return saved;
    }

    public static void restoreSettings(Map<String, Object> saved) {
        var store = Services.get(PluginSettingsFactory.class).createGlobalSettings();
        // Only keys in the snapshot are written, so any other key a test sets stays set.
        saved.forEach(store::put);
    }

    /** Waits up to ten seconds for what the host does on another thread; an exception meanwhile counts as "not yet". */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception e) {
                // Past the deadline the last exception is rethrown, so the real cause shows
                // instead of a timeout message.
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
            }
            // The condition is checked at least once, then polled every 50 ms. One that keeps
            // returning false ends in an AssertionError after about ten seconds.
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met within 10 s");
            }
            Thread.sleep(50);
        }
    }

    public static HttpResponse<String> get(String user, String path) throws Exception {
        return send(user, HttpRequest.newBuilder(URI.create(host().url() + path)).GET());
    }

    /** A GET of path (with a query) in the session of the page at pagePath, with the XSRF token that page hands the user. */
    public static HttpResponse<String> getWithToken(String user, String pagePath, String path, String... headers) throws Exception {
        HttpResponse<String> page = get(user, pagePath);
        // Matches the token either in a URL query (atl_token=...) or in a hidden input's value
        // attribute, taking hex digits and dashes.
        Matcher token = Pattern.compile("atl_token(?:=|\" value=\")([0-9a-f-]+)").matcher(page.body());
        // Appended with &, so path must already hold a query. If no token is found, the request
        // goes out without one.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host().url() + path + (token.find() ? "&atl_token=" + token.group(1) : "")));
        // Only the first Set-Cookie header is sent back, cut at the first ; to its name=value
        // pair, so the second request shares the page's session.
        page.headers().firstValue("Set-Cookie").ifPresent(cookie -> request.header("Cookie", cookie.split(";")[0]));
        // HttpRequest.Builder.headers rejects an empty array and otherwise needs name, value
        // pairs.
        if (headers.length > 0) {
            request.headers(headers);
        }
        return send(user, request.GET());
    }

    public static HttpResponse<String> post(String user, String path, Map<String, String> form) throws Exception {
        return send(user, HttpRequest.newBuilder(URI.create(host().url() + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form(form))));
    }

    /** A multipart POST with one file part and plain fields. */
    public static HttpResponse<String> upload(String user, String path, String fileField, String csv, Map<String, String> fields) throws Exception {
        // Fixed boundary: neither the field values nor the CSV may contain it, or the body splits
        // in the wrong places.
        String boundary = "hostboundary";
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(field.getKey())
                    .append("\"\r\n\r\n").append(field.getValue()).append("\r\n");
        }
        // The file part comes after all fields and is followed by the closing delimiter, which
        // ends in --.
        body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fileField)
                .append("\"; filename=\"upload.csv\"\r\nContent-Type: text/csv\r\n\r\n").append(csv).append("\r\n--")
                .append(boundary).append("--\r\n");
        return send(user, HttpRequest.newBuilder(URI.create(host().url() + path))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
    }

    public static HttpResponse<String> send(String user, HttpRequest.Builder request) throws Exception {
        if (user != null) {
            // The password equals the user name; a null user sends the request without
            // credentials.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        // A new client per call keeps no cookies between requests, so a session carries over only
        // where a Cookie header is set by hand, as in getWithToken.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static String form(Map<String, String> form) {
        // Keys and values are URL-encoded as UTF-8 and joined with &.
        return form.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }
}
