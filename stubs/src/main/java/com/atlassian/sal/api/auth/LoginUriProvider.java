// Stand-in for the Atlassian host API (SAL): only the members this plug-in calls.
package com.atlassian.sal.api.auth;

import com.atlassian.sal.api.user.UserRole;

import java.net.URI;

public interface LoginUriProvider {

    /** The host's login page, returning to returnUri once a user with the role has signed in. */
    URI getLoginUriForRole(URI returnUri, UserRole role);
}
