// Stand-in for the Atlassian host API (Confluence): only the members this plug-in calls.
package com.atlassian.extras.api.confluence;

public interface ConfluenceLicense {

    /** -1 for an unlimited licence. */
    int getMaximumNumberOfUsers();
}
