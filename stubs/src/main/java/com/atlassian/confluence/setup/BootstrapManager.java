// Stand-in for the Atlassian host API (Confluence): only the members this plug-in calls.
package com.atlassian.confluence.setup;

import java.io.File;

public interface BootstrapManager {

    /** The local home folder; it holds logs/atlassian-confluence.log. */
    File getLocalHome();
}
