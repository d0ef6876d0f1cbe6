// Stand-in for the host application: SAL application properties and the Confluence context path.
package host;

import com.atlassian.confluence.core.ContextPathHolder;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

public class PlatformApplicationProperties implements ApplicationProperties, ContextPathHolder {

    /** The context path of the host serving the current request: "/crowd" while the Crowd context runs it. */
    static final ThreadLocal<String> CONTEXT = ThreadLocal.withInitial(() -> "");

    private final String baseUrl;

    public PlatformApplicationProperties(int port) {
        this.baseUrl = "http://localhost:" + port;
    }

    @Override
    public String getBaseUrl(UrlMode urlMode) {
        return baseUrl + CONTEXT.get();
    }

    /** Confluence's platform id. */
    @Override
    public String getPlatformId() {
        return "conf";
    }

    /** The Confluence pages are served at the root, the Crowd pages at /crowd. */
    @Override
    public String getContextPath() {
        return CONTEXT.get();
    }
}
