// Stand-in for the Atlassian host API (Confluence): only the members this plug-in calls.
package com.atlassian.confluence.security;

import com.atlassian.user.User;

public interface PermissionManager {

    /** The target of an application-wide permission check. */
    Object TARGET_APPLICATION = "APPLICATION";

    boolean isSystemAdministrator(User user);

    boolean isConfluenceAdministrator(User user);

    boolean hasPermission(User user, Permission permission, Object target);
}
