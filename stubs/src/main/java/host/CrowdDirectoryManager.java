// Stand-in for the host application: Crowd's DirectoryManager over the in-memory directory store.
package host;

import java.util.List;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.FailedAuthenticationException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidUserException;
import com.atlassian.crowd.exception.MembershipAlreadyExistsException;
import com.atlassian.crowd.exception.MembershipNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.search.query.entity.EntityQuery;

/** Each write first checks that the directory allows the operation (the Crowd directory allows none). */
public final class CrowdDirectoryManager implements DirectoryManager {

    private final DirectoryStore store;

    public CrowdDirectoryManager(DirectoryStore store) {
        this.store = store;
    }

    private void require(long directoryId, OperationType operation) throws DirectoryNotFoundException, DirectoryPermissionException {
        if (!store.allows(directoryId, operation)) {
            throw new DirectoryPermissionException("Directory " + store.directory(directoryId).getName() + " does not allow " + operation);
        }
    }

    @Override
    public List<Directory> findAllDirectories() {
        return store.directories();
    }

    @Override
    public List<Directory> searchDirectories(EntityQuery<Directory> query) {
        return store.searchDirectories(query);
    }

    @Override
    public Directory findDirectoryById(long directoryId) throws DirectoryNotFoundException {
        return store.directory(directoryId);
    }

    @Override
    public Directory findDirectoryByName(String name) throws DirectoryNotFoundException {
        return store.directory(name);
    }

    @Override
    public User authenticateUser(long directoryId, String username, PasswordCredential passwordCredential)
            throws FailedAuthenticationException, DirectoryNotFoundException, UserNotFoundException {
        return store.authenticate(directoryId, username, passwordCredential.getCredential());
    }

    @Override
    public User findUserByName(long directoryId, String username) throws DirectoryNotFoundException, UserNotFoundException {
        return store.user(directoryId, username);
    }

    @Override
    public User findRemoteUserByName(Long directoryId, String username) throws DirectoryNotFoundException, UserNotFoundException {
        // Reads the same in-memory records as findUserByName, whereas Crowd's findRemoteUserByName
        // skips its cache and asks the remote directory itself.
        return store.user(directoryId, username);
    }

    @Override
    public UserWithAttributes findUserWithAttributesByName(long directoryId, String username)
            throws DirectoryNotFoundException, UserNotFoundException {
        return store.user(directoryId, username);
    }

    @Override
    public <T> List<T> searchUsers(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException {
        return store.search(directoryId, query);
    }

    @Override
    public User addUser(long directoryId, UserTemplate user, PasswordCredential credential)
            throws InvalidUserException, DirectoryPermissionException, DirectoryNotFoundException, UserAlreadyExistsException {
        require(directoryId, OperationType.CREATE_USER);
        return store.addUser(directoryId, user, credential == null ? null : credential.getCredential());
    }

    @Override
    public User updateUser(long directoryId, UserTemplate user)
            throws DirectoryNotFoundException, UserNotFoundException, DirectoryPermissionException {
        require(directoryId, OperationType.UPDATE_USER);
        return store.updateUser(directoryId, user);
    }

    @Override
    public User renameUser(long directoryId, String oldUsername, String newUsername)
            throws DirectoryNotFoundException, UserNotFoundException, DirectoryPermissionException, UserAlreadyExistsException {
        require(directoryId, OperationType.UPDATE_USER);
        return store.renameUser(directoryId, oldUsername, newUsername);
    }

    @Override
    public void removeUserAttributes(long directoryId, String username, String attributeName)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException {
        require(directoryId, OperationType.UPDATE_USER_ATTRIBUTE);
        store.removeUserAttribute(directoryId, username, attributeName);
    }

    @Override
    public void removeUser(long directoryId, String username)
            throws DirectoryNotFoundException, UserNotFoundException, DirectoryPermissionException {
        require(directoryId, OperationType.DELETE_USER);
        store.removeUser(directoryId, username);
    }

    @Override
    public Group findGroupByName(long directoryId, String groupName) throws GroupNotFoundException, DirectoryNotFoundException {
        return store.group(directoryId, groupName);
    }

    @Override
    public <T> List<T> searchGroups(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException {
        return store.search(directoryId, query);
    }

    @Override
    public Group addGroup(long directoryId, GroupTemplate group)
            throws DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException {
        require(directoryId, OperationType.CREATE_GROUP);
        // Only the template's name reaches the store, so a description, active flag or type given
        // in the template is not kept here, unlike in Crowd.
        return store.addGroup(directoryId, group.getName());
    }

    @Override
    public void removeGroup(long directoryId, String groupName)
            throws GroupNotFoundException, DirectoryNotFoundException, DirectoryPermissionException {
        require(directoryId, OperationType.DELETE_GROUP);
        store.removeGroup(directoryId, groupName);
    }

    @Override
    public boolean isUserDirectGroupMember(long directoryId, String username, String groupName) throws DirectoryNotFoundException {
        return store.isDirectMember(directoryId, username, groupName);
    }

    @Override
    public void addUserToGroup(long directoryId, String username, String groupName)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException,
            MembershipAlreadyExistsException {
        require(directoryId, OperationType.UPDATE_GROUP);
        store.addMembership(directoryId, username, groupName);
    }

    @Override
    public void removeUserFromGroup(long directoryId, String username, String groupName)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException,
            MembershipNotFoundException {
        require(directoryId, OperationType.UPDATE_GROUP);
        store.removeMembership(directoryId, username, groupName);
    }
}
