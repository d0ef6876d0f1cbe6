// Stand-in for the Atlassian host API (Confluence): only the members this plug-in calls.
package com.atlassian.confluence.util;

public interface UserChecker {

    /** The number of users that use a seat of the host's licence. */
    int getNumberOfRegisteredUsers();
}
