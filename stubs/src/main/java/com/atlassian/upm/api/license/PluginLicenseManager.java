// Stand-in for the Atlassian host API (UPM): only the members this plug-in calls.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public interface PluginLicenseManager {

    /** The plug-in's licence, or none when it has no licence. */
    Option<PluginLicense> getLicense();
}
