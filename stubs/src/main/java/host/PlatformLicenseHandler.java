// Stand-in for the host application: SAL licence handler for a Confluence Server (not Data Center) licence.
package host;

import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.license.MultiProductLicenseDetails;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class PlatformLicenseHandler implements LicenseHandler {

    private final String serverId;

    public PlatformLicenseHandler() {
        String hex = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
        this.serverId = hex.substring(0, 4) + "-" + hex.substring(4, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16);
    }

    @Override
    public String getServerId() {
        return serverId;
    }

    /** The host's one product licence, a Server licence. */
    @Override
    public Collection<MultiProductLicenseDetails> getAllProductLicenses() {
        MultiProductLicenseDetails confluenceServer = () -> false;
        return List.of(confluenceServer);
    }
}
