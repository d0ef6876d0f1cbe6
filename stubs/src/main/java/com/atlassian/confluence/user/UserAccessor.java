// Stand-in for the Atlassian host API (Confluence): only the members this plug-in calls.
package com.atlassian.confluence.user;

import com.atlassian.user.Group;
import com.atlassian.user.User;

import java.util.List;

public interface UserAccessor {

    ConfluenceUser getUserByName(String name);

    boolean exists(String name);

    List<String> getGroupNames(User user);

    List<String> getGroupNamesForUserName(String userName);

    Group getGroup(String name);

    List<String> getMemberNamesAsList(Group group);

    List<String> getUserNamesWithConfluenceAccess();

    int countLicenseConsumingUsers();
}
