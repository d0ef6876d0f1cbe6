// Stand-in for the Atlassian host API (Confluence): only the members this plug-in calls.
package com.atlassian.confluence.security.login;

import java.util.Date;

/** Login history of one user; the date is null for a user who never signed in. */
public final class LoginInfo {

    private final Date lastSuccessfulLoginDate;

    public LoginInfo(Date lastSuccessfulLoginDate) {
        this.lastSuccessfulLoginDate = lastSuccessfulLoginDate;
    }

    public Date getLastSuccessfulLoginDate() {
        return lastSuccessfulLoginDate == null ? null : new Date(lastSuccessfulLoginDate.getTime());
    }

    @Override
    public String toString() {
        return "LoginInfo[lastSuccessfulLoginDate=" + lastSuccessfulLoginDate + "]";
    }
}
