// Stand-in for the Atlassian host API (SAL): only the members this plug-in calls.
package com.atlassian.sal.api.user;

public interface UserManager {

    /** The signed-in user of the current request, or null. */
    UserProfile getRemoteUser();

    UserKey getRemoteUserKey();

    UserProfile getUserProfile(String username);

    boolean isAdmin(UserKey userKey);
}
