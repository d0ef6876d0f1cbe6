// Stand-in for the Atlassian host API (Confluence): only the members this plug-in calls.
package com.atlassian.confluence.security.login;

import com.atlassian.user.User;

public interface LoginManager {

    /** Never null. */
    LoginInfo getLoginInfo(String username);

    /** Never null. */
    LoginInfo getLoginInfo(User user);
}
