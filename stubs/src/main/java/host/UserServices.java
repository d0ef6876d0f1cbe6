// Stand-in for the host application: the Confluence, atlassian-user and SAL user services, all on the one directory store.
package host;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.login.LoginInfo;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.DisabledUserManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.UserChecker;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.extras.api.confluence.ConfluenceLicense;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;

public final class UserServices {

    /** Members of these groups are administrators (Confluence's and Crowd's). */
    static final List<String> ADMIN_GROUPS = List.of("confluence-administrators", "crowd-administrators");

    /** Members of these groups may use Confluence, so an active one takes a seat of the host's licence. */
    static final List<String> USE_GROUPS = List.of("confluence-users", "confluence-administrators");

    /** The seat count of the host's own Confluence licence. */
    static final int LICENSED_USERS = 500;

    private UserServices() {
    }

    /** Registers every user service by its API interface; needs {@link DirectoryServices#register()} first. */
    public static void register() {
        DirectoryStore store = Services.get(DirectoryStore.class);
        Users users = new Users(store);
        Services.put(UserAccessor.class, users);
        Services.put(com.atlassian.user.UserManager.class, users);
        // GroupManager and DisabledUserManager are empty anonymous classes that add no methods of
        // their own, unlike Confluence, where they manage groups and disabled accounts.
        Services.put(GroupManager.class, new GroupManager() {
        });
        Services.put(DisabledUserManager.class, new DisabledUserManager() {
        });
        Services.put(PermissionManager.class, new Permissions(users));
        Services.put(LoginManager.class, new Logins(store));
        Services.put(UserChecker.class, users::countLicenseConsumingUsers);
        // The licence service always hands out this fixed 500-seat licence, whereas Confluence
        // reports the seat count of the installed licence.
        ConfluenceLicense license = () -> LICENSED_USERS;
        Services.put(LicenseService.class, () -> license);
        Services.put(com.atlassian.sal.api.user.UserManager.class, new SalUsers(users));
    }

    /** A Confluence user: a copy of the store's user at the time it was read. */
    static final class HostUser implements ConfluenceUser {

        private final String name;
        private final String email;

        HostUser(String name, String email) {
            this.name = name;
            this.email = email;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getEmail() {
            return email;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof HostUser && lower(name).equals(lower(((HostUser) other).name));
        }

        @Override
        public int hashCode() {
            return lower(name).hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }

    static final class HostGroup implements Group {

        private final String name;

        HostGroup(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** UserAccessor and atlassian-user's UserManager over the store's users (first directory wins a name). */
    static final class Users implements UserAccessor, com.atlassian.user.UserManager {

        private final DirectoryStore store;

        Users(DirectoryStore store) {
            this.store = store;
        }

        @Override
        public ConfluenceUser getUserByName(String name) {
            StoreUser user = store.user(name);
            return user == null ? null : new HostUser(user.getName(), user.getEmailAddress());
        }

        @Override
        public boolean exists(String name) {
            return store.user(name) != null;
        }

        @Override
        public List<String> getGroupNames(User user) {
            return user == null ? new ArrayList<>() : store.groupNames(user.getName());
        }

        @Override
        public List<String> getGroupNamesForUserName(String userName) {
            return store.groupNames(userName);
        }

        @Override
        public Group getGroup(String name) {
            com.atlassian.crowd.model.group.Group group = store.group(name);
            return group == null ? null : new HostGroup(group.getName());
        }

        @Override
        public List<String> getMemberNamesAsList(Group group) {
            List<String> names = new ArrayList<>();
            if (group != null) {
                for (StoreUser user : store.users()) {
                    if (store.isMember(user.getName(), group.getName())) {
                        names.add(user.getName());
                    }
                }
            }
            return names;
        }

        /** Active users in a group that may use Confluence. */
        @Override
        public List<String> getUserNamesWithConfluenceAccess() {
            List<String> names = new ArrayList<>();
            for (StoreUser user : store.users()) {
                if (user.isActive() && isMemberOfAny(user.getName(), USE_GROUPS)) {
                    names.add(user.getName());
                }
            }
            return names;
        }

        @Override
        public int countLicenseConsumingUsers() {
            return getUserNamesWithConfluenceAccess().size();
        }

        @Override
        public User getUser(String username) {
            return getUserByName(username);
        }

        @Override
        public void alterPassword(User user, String plainTextPassword) throws EntityException {
            StoreUser stored = user == null ? null : store.user(user.getName());
            if (stored == null) {
                throw new EntityException("No such user: " + user);
            }
            try {
                if (!store.allows(stored.getDirectoryId(), OperationType.UPDATE_USER)) {
                    throw new EntityException("The directory of " + stored.getName() + " is read-only");
                }
                store.setPassword(stored.getDirectoryId(), stored.getName(), plainTextPassword);
            } catch (DirectoryNotFoundException | UserNotFoundException e) {
                throw new EntityException(e.getMessage());
            }
        }

        boolean isMemberOfAny(String userName, List<String> groups) {
            for (String group : groups) {
                if (store.isMember(userName, group)) {
                    return true;
                }
            }
            return false;
        }

        boolean isAdmin(String userName) {
            return userName != null && isMemberOfAny(userName, ADMIN_GROUPS);
        }
    }

    /** Administrators are the members of the admin groups. */
    static final class Permissions implements PermissionManager {

        private final Users users;

        Permissions(Users users) {
            this.users = users;
        }

        @Override
        public boolean isSystemAdministrator(User user) {
            // System administrator and Confluence administrator both come down to membership of
            // the admin groups, whereas Confluence keeps the two rights apart.
            return user != null && users.isAdmin(user.getName());
        }

        @Override
        public boolean isConfluenceAdministrator(User user) {
            return user != null && users.isAdmin(user.getName());
        }

        @Override
        public boolean hasPermission(User user, Permission permission, Object target) {
            // Only ADMINISTER on the application target can be true; any other permission or
            // target gives false, even for an administrator, unlike Confluence, which also grants
            // view and space permissions.
            return permission == Permission.ADMINISTER && TARGET_APPLICATION.equals(target) && isConfluenceAdministrator(user);
        }
    }

    /** The last successful login is the user's lastAuthenticated attribute (epoch millis), set on each sign-in. */
    static final class Logins implements LoginManager {

        private final DirectoryStore store;

        Logins(DirectoryStore store) {
            this.store = store;
        }

        @Override
        public LoginInfo getLoginInfo(String username) {
            StoreUser user = store.user(username);
            String lastAuthenticated = user == null ? null : user.getValue(DirectoryStore.LAST_AUTHENTICATED);
            // The login info holds only the last successful sign-in, parsed from the attribute's
            // epoch millis; Confluence also records failed attempts, which this stub does not.
            return new LoginInfo(lastAuthenticated == null ? null : new Date(Long.parseLong(lastAuthenticated)));
        }

        @Override
        public LoginInfo getLoginInfo(User user) {
            return getLoginInfo(user == null ? null : user.getName());
        }
    }

    /** SAL's view: the user key is the user name; the remote user is the request's signed-in user. */
    static final class SalUsers implements com.atlassian.sal.api.user.UserManager {

        private final Users users;

        SalUsers(Users users) {
            this.users = users;
        }

        @Override
        public UserProfile getRemoteUser() {
            ConfluenceUser user = AuthenticatedUserThreadLocal.get();
            return user == null ? null : getUserProfile(user.getName());
        }

        @Override
        public UserKey getRemoteUserKey() {
            UserProfile profile = getRemoteUser();
            return profile == null ? null : profile.getUserKey();
        }

        @Override
        public UserProfile getUserProfile(String username) {
            ConfluenceUser user = username == null ? null : users.getUserByName(username);
            if (user == null) {
                return null;
            }
            // The key is the user name itself, so a renamed user would get a new key, whereas
            // Confluence keys users by an id that stays the same when the name changes.
            UserKey key = new UserKey(user.getName());
            return new UserProfile() {
                @Override
                public UserKey getUserKey() {
                    return key;
                }

                @Override
                public String getUsername() {
                    return key.getStringValue();
                }

                @Override
                public String toString() {
                    return key.getStringValue();
                }
            };
        }

        @Override
        public boolean isAdmin(UserKey userKey) {
            return userKey != null && users.isAdmin(userKey.getStringValue());
        }
    }

    private static String lower(String name) {
        return name == null ? "" : name.toLowerCase(Locale.ROOT);
    }
}
