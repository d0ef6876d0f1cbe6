// Stand-in for the host application: UPM licence manager. The plug-in has no licence unless a test hands one in.
package host;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public class HostPluginLicenseManager implements PluginLicenseManager {

    private static volatile PluginLicense license;

    /** For tests only: install a licence for the plug-in (null removes it). Nothing in the main code calls this. */
    public static void setLicense(PluginLicense pluginLicense) {
        license = pluginLicense;
    }

    @Override
    public Option<PluginLicense> getLicense() {
        return Option.option(license);
    }
}
