// Stand-in for the Atlassian host API (Confluence): only the members this plug-in calls.
package com.atlassian.confluence.license;

import com.atlassian.extras.api.confluence.ConfluenceLicense;

public interface LicenseService {

    /** The host's own licence (not the plug-in's). */
    ConfluenceLicense retrieve();
}
