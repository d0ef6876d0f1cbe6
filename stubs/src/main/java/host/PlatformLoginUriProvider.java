// Stand-in for the host application: SAL login URIs pointing at the host's sign-in endpoint.
package host;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserRole;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class PlatformLoginUriProvider implements LoginUriProvider {

    private final String baseUrl;

    public PlatformLoginUriProvider(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public URI getLoginUriForRole(URI returnUri, UserRole role) {
        return URI.create(baseUrl + "/dologin.action?os_destination="
                + URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8)
                + "&permissionViolation=true");
    }
}
