// Stand-in for the Atlassian host API (Confluence): only the members this plug-in calls.
package com.atlassian.user;

public interface UserManager {

    User getUser(String username) throws EntityException;

    void alterPassword(User user, String plainTextPassword) throws EntityException;
}
