// Stand-in for the host application: the embedded CrowdService over the in-memory directory store.
package host;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.FailedAuthenticationException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.MembershipAlreadyExistsException;
import com.atlassian.crowd.exception.MembershipNotFoundException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.UserNotFoundException;

/**
 * Reads across all active directories (the first directory holding a name wins). Membership
 * changes happen in the user's own directory and need it to allow UPDATE_GROUP; a user or group
 * missing there is an IllegalArgumentException, as Crowd reports it with a runtime exception.
 */
public final class CrowdEmbeddedService implements CrowdService {

    private final DirectoryStore store;

    public CrowdEmbeddedService(DirectoryStore store) {
        this.store = store;
    }

    @Override
    public User authenticate(String name, String credential) throws FailedAuthenticationException {
        return store.authenticate(name, credential);
    }

    @Override
    public User getUser(String name) {
        return store.user(name);
    }

    @Override
    public Group getGroup(String name) {
        return store.group(name);
    }

    @Override
    public <T> Iterable<T> search(Query<T> query) {
        return store.search(query);
    }

    @Override
    public boolean isUserMemberOfGroup(User user, Group group) {
        return user != null && group != null && store.isMember(user.getName(), group.getName());
    }

    @Override
    public boolean addUserToGroup(User user, Group group) throws OperationNotPermittedException {
        try {
            requireUpdateGroup(user);
            store.addMembership(user.getDirectoryId(), user.getName(), group.getName());
            return true;
        } catch (MembershipAlreadyExistsException e) {
            return false;
        } catch (DirectoryNotFoundException | UserNotFoundException | GroupNotFoundException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    public boolean removeUserFromGroup(User user, Group group) throws OperationNotPermittedException {
        try {
            requireUpdateGroup(user);
            store.removeMembership(user.getDirectoryId(), user.getName(), group.getName());
            return true;
        } catch (MembershipNotFoundException e) {
            return false;
        } catch (DirectoryNotFoundException | UserNotFoundException | GroupNotFoundException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private void requireUpdateGroup(User user) throws OperationNotPermittedException, DirectoryNotFoundException {
        if (!store.allows(user.getDirectoryId(), OperationType.UPDATE_GROUP)) {
            throw new OperationNotPermittedException("Directory " + store.directory(user.getDirectoryId()).getName()
                    + " does not allow changing the groups of " + user.getName());
        }
    }
}
