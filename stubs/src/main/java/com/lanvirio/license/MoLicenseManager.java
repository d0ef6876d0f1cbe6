// Stand-in for the maker's licence library: only the members this plug-in calls; it refuses every key.
package com.lanvirio.license;

import com.lanvirio.license.constants.MoPluginKey;

public class MoLicenseManager {

    /**
     * The licence details for a key issued to this server and plug-in. The stand-in holds no key
     * material to verify a key against, so it verifies none: every key is refused with null.
     */
    public MoLicenseDetails verifyAndFetchDetails(String licenseKey, String serverId, MoPluginKey pluginKey) {
        return null;
    }
}
