// Stand-in for the Atlassian host API (Confluence/Crowd): only the members this plug-in calls.
package com.atlassian.crowd.embedded.api;

import com.atlassian.crowd.exception.FailedAuthenticationException;
import com.atlassian.crowd.exception.OperationNotPermittedException;

/** The host's view over all its active directories, in directory order: the first directory holding a name wins. */
public interface CrowdService {

    User authenticate(String name, String credential) throws FailedAuthenticationException;

    User getUser(String name);

    Group getGroup(String name);

    <T> Iterable<T> search(Query<T> query);

    boolean isUserMemberOfGroup(User user, Group group);

    boolean addUserToGroup(User user, Group group) throws OperationNotPermittedException;

    boolean removeUserFromGroup(User user, Group group) throws OperationNotPermittedException;
}
