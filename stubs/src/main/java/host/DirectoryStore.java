// Stand-in for the host application: the one in-memory, thread-safe directory store behind every user and group service.
package host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.FailedAuthenticationException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidUserException;
import com.atlassian.crowd.exception.MembershipAlreadyExistsException;
import com.atlassian.crowd.exception.MembershipNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.group.InternalGroup;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.search.Entity;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.NullRestriction;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

/**
 * Directories in a fixed order, each holding users, groups and direct user-to-group memberships.
 * Names are matched ignoring case. Everything handed out is a copy ({@link StoreUser},
 * {@link InternalGroup}, {@link StoreDirectory}) and every list is a fresh mutable list.
 * <p>
 * The store itself checks no directory permissions: the Crowd services check
 * {@link #allows(long, OperationType)} before they write, while the host's own handlers (for
 * example the Crowd REST endpoints that serve the read-only Crowd directory) write directly.
 * <p>
 * Across directories (the "effective" view used by CrowdService and the Confluence services) a
 * name belongs to the first active directory that holds it, and a user's groups are the groups of
 * that directory.
 */
public final class DirectoryStore {

    public static final String LAST_AUTHENTICATED = "lastAuthenticated";
    public static final String PASSWORD_LAST_CHANGED = "passwordLastChanged";
    public static final String CROWD_SERVER_URL = "crowd.server.url";

    private static final Comparator<String> BY_NAME = Comparator.comparing(DirectoryStore::lower);

    private final Map<Long, DirectoryRecord> directories = new LinkedHashMap<>();

    private static final class DirectoryRecord {
        final long id;
        final String name;
        final DirectoryType type;
        final boolean active;
        final Set<OperationType> allowedOperations;
        final Map<String, String> attributes;
        final Map<String, UserRecord> users = new LinkedHashMap<>();
        final Map<String, GroupRecord> groups = new LinkedHashMap<>();

        DirectoryRecord(long id, String name, DirectoryType type, boolean active, Set<OperationType> allowedOperations,
                        Map<String, String> attributes) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.active = active;
            this.allowedOperations = allowedOperations.isEmpty()
                    ? EnumSet.noneOf(OperationType.class) : EnumSet.copyOf(allowedOperations);
            this.attributes = new LinkedHashMap<>(attributes);
        }

        StoreDirectory snapshot() {
            return new StoreDirectory(id, name, active, type, allowedOperations, attributes);
        }
    }

    private static final class UserRecord {
        final long directoryId;
        String name;
        boolean active;
        String emailAddress;
        String displayName;
        String firstName;
        String lastName;
        String password;
        final Date createdDate;
        final Map<String, Set<String>> attributes = new LinkedHashMap<>();
        /** Lower-case names of the groups of this directory the user directly belongs to. */
        final Set<String> groups = new LinkedHashSet<>();

        UserRecord(long directoryId, String name, Date createdDate) {
            this.directoryId = directoryId;
            this.name = name;
            this.createdDate = createdDate;
        }

        StoreUser snapshot() {
            return new StoreUser(directoryId, name, active, emailAddress, displayName, firstName, lastName, createdDate,
                    attributes);
        }

        List<Object> valuesOf(String property) {
            switch (property) {
                case "name":
                    return single(name);
                case "email":
                    return single(emailAddress);
                case "firstName":
                    return single(firstName);
                case "lastName":
                    return single(lastName);
                case "displayName":
                    return single(displayName);
                case "active":
                    return single(active);
                default:
                    // Any other property, such as the created or updated date that Crowd can
                    // search on, is looked up among the attributes, so a restriction on a date
                    // matches nothing here.
                    return new ArrayList<>(attributes.getOrDefault(property, Set.of()));
            }
        }
    }

    private static final class GroupRecord {
        final long directoryId;
        final String name;

        GroupRecord(long directoryId, String name) {
            this.directoryId = directoryId;
            this.name = name;
        }

        InternalGroup snapshot() {
            return new InternalGroup(name, directoryId);
        }

        List<Object> valuesOf(String property) {
            // Groups carry only a name here, so a restriction on any other group property, such as
            // Crowd's active flag or description, matches nothing.
            return "name".equals(property) ? single(name) : List.of();
        }
    }

    // ---- directories ----

    /** Adds a directory; the seed loader uses it. */
    synchronized void addDirectory(long id, String name, DirectoryType type, boolean active,
                                   Set<OperationType> allowedOperations, Map<String, String> attributes) {
        directories.put(id, new DirectoryRecord(id, name, type, active, allowedOperations, attributes));
    }

    /** All directories, in order. */
    public synchronized List<Directory> directories() {
        List<Directory> result = new ArrayList<>();
        for (DirectoryRecord directory : directories.values()) {
            result.add(directory.snapshot());
        }
        return result;
    }

    public synchronized Directory directory(long directoryId) throws DirectoryNotFoundException {
        return directoryRecord(directoryId).snapshot();
    }

    /** The directory with this name (ignoring case). */
    public synchronized Directory directory(String name) throws DirectoryNotFoundException {
        for (DirectoryRecord directory : directories.values()) {
            if (directory.name.equalsIgnoreCase(name)) {
                return directory.snapshot();
            }
        }
        throw new DirectoryNotFoundException("Directory <" + name + "> does not exist");
    }

    /** The id of the first directory of type CROWD (the read-only Crowd directory). */
    public synchronized long crowdDirectoryId() {
        for (DirectoryRecord directory : directories.values()) {
            if (directory.type == DirectoryType.CROWD) {
                return directory.id;
            }
        }
        throw new IllegalStateException("No Crowd directory in the store");
    }

    /**
     * Points every CROWD directory at the Crowd server at this URL. The plug-in appends REST paths
     * such as "rest/usermanagement/1/user" directly, so a missing trailing "/" is added.
     */
    public synchronized void setCrowdServerUrl(String url) {
        String value = url.endsWith("/") ? url : url + "/";
        for (DirectoryRecord directory : directories.values()) {
            if (directory.type == DirectoryType.CROWD) {
                directory.attributes.put(CROWD_SERVER_URL, value);
            }
        }
    }

    public synchronized boolean allows(long directoryId, OperationType operation) throws DirectoryNotFoundException {
        return directoryRecord(directoryId).allowedOperations.contains(operation);
    }

    public synchronized List<Directory> searchDirectories(EntityQuery<Directory> query) {
        List<DirectoryRecord> matching = new ArrayList<>();
        for (DirectoryRecord directory : directories.values()) {
            // Only the name can be searched; a restriction on another directory property, such as
            // its type or active flag, matches nothing here, unlike in Crowd.
            if (matches(query.getSearchRestriction(), property -> "name".equals(property) ? single(directory.name) : List.of())) {
                matching.add(directory);
            }
        }
        List<Directory> result = new ArrayList<>();
        for (DirectoryRecord directory : page(matching, query)) {
            result.add(directory.snapshot());
        }
        return result;
    }

    // ---- users ----

    /** The user of this name in this directory. */
    public synchronized StoreUser user(long directoryId, String name) throws DirectoryNotFoundException, UserNotFoundException {
        return userRecord(directoryId, name).snapshot();
    }

    /** The user of this name in the first active directory that holds it, or null. */
    public synchronized StoreUser user(String name) {
        UserRecord user = name == null ? null : effectiveUsers().get(lower(name));
        return user == null ? null : user.snapshot();
    }

    /** Every user across the active directories (first directory wins a name), sorted by name. */
    public synchronized List<StoreUser> users() {
        List<StoreUser> result = new ArrayList<>();
        for (UserRecord user : sortedUsers(effectiveUsers().values())) {
            result.add(user.snapshot());
        }
        return result;
    }

    /** Creates a user; a null password means the user cannot sign in until one is set. */
    public synchronized StoreUser addUser(long directoryId, UserTemplate template, String password)
            throws DirectoryNotFoundException, UserAlreadyExistsException, InvalidUserException {
        return addUser(directoryId, template, password, new Date());
    }

    synchronized StoreUser addUser(long directoryId, UserTemplate template, String password, Date createdDate)
            throws DirectoryNotFoundException, UserAlreadyExistsException, InvalidUserException {
        DirectoryRecord directory = directoryRecord(directoryId);
        String name = template.getName();
        if (name == null || name.isBlank()) {
            throw new InvalidUserException("A user needs a name");
        }
        if (directory.users.containsKey(lower(name))) {
            throw new UserAlreadyExistsException("User <" + name + "> already exists in directory " + directory.name);
        }
        UserRecord user = new UserRecord(directoryId, name, createdDate);
        user.active = template.isActive();
        user.emailAddress = orEmpty(template.getEmailAddress());
        user.displayName = template.getDisplayName() == null || template.getDisplayName().isBlank()
                ? name : template.getDisplayName();
        if (template.getFirstName() == null && template.getLastName() == null) {
            int space = user.displayName.indexOf(' ');
            user.firstName = space < 0 ? "" : user.displayName.substring(0, space);
            user.lastName = space < 0 ? user.displayName : user.displayName.substring(space + 1);
        } else {
            user.firstName = orEmpty(template.getFirstName());
            user.lastName = orEmpty(template.getLastName());
        }
        user.password = password;
        user.attributes.put(PASSWORD_LAST_CHANGED, new LinkedHashSet<>(Set.of(String.valueOf(createdDate.getTime()))));
        directory.users.put(lower(name), user);
        return user.snapshot();
    }

    /** Writes the template's active flag, email and names over the user's (null first or last names are kept). */
    public synchronized StoreUser updateUser(long directoryId, UserTemplate template)
            throws DirectoryNotFoundException, UserNotFoundException {
        UserRecord user = userRecord(directoryId, template.getName());
        user.active = template.isActive();
        user.emailAddress = orEmpty(template.getEmailAddress());
        if (template.getDisplayName() != null && !template.getDisplayName().isBlank()) {
            user.displayName = template.getDisplayName();
        }
        if (template.getFirstName() != null) {
            user.firstName = template.getFirstName();
        }
        if (template.getLastName() != null) {
            user.lastName = template.getLastName();
        }
        return user.snapshot();
    }

    /** Renames a user, keeping its attributes and memberships. */
    public synchronized StoreUser renameUser(long directoryId, String oldName, String newName)
            throws DirectoryNotFoundException, UserNotFoundException, UserAlreadyExistsException {
        DirectoryRecord directory = directoryRecord(directoryId);
        UserRecord user = userRecord(directoryId, oldName);
        if (!lower(oldName).equals(lower(newName)) && directory.users.containsKey(lower(newName))) {
            throw new UserAlreadyExistsException("User <" + newName + "> already exists in directory " + directory.name);
        }
        directory.users.remove(lower(oldName));
        user.name = newName;
        directory.users.put(lower(newName), user);
        return user.snapshot();
    }

    public synchronized void removeUser(long directoryId, String name) throws DirectoryNotFoundException, UserNotFoundException {
        userRecord(directoryId, name);
        directoryRecord(directoryId).users.remove(lower(name));
    }

    public synchronized void setActive(long directoryId, String name, boolean active)
            throws DirectoryNotFoundException, UserNotFoundException {
        userRecord(directoryId, name).active = active;
    }

    /** Sets the password and records passwordLastChanged. */
    public synchronized void setPassword(long directoryId, String name, String password)
            throws DirectoryNotFoundException, UserNotFoundException {
        UserRecord user = userRecord(directoryId, name);
        user.password = password;
        user.attributes.put(PASSWORD_LAST_CHANGED, new LinkedHashSet<>(Set.of(String.valueOf(System.currentTimeMillis()))));
    }

    /** Replaces the attribute's values with this one value. */
    public synchronized void setUserAttribute(long directoryId, String name, String key, String value)
            throws DirectoryNotFoundException, UserNotFoundException {
        userRecord(directoryId, name).attributes.put(key, new LinkedHashSet<>(Set.of(value)));
    }

    public synchronized void removeUserAttribute(long directoryId, String name, String key)
            throws DirectoryNotFoundException, UserNotFoundException {
        userRecord(directoryId, name).attributes.remove(key);
    }

    /** Checks the password of the user in this directory and records lastAuthenticated. */
    public synchronized StoreUser authenticate(long directoryId, String name, String password)
            throws DirectoryNotFoundException, UserNotFoundException, FailedAuthenticationException {
        return authenticate(userRecord(directoryId, name), password);
    }

    /** Checks the password of the user of this name across directories and records lastAuthenticated. */
    public synchronized StoreUser authenticate(String name, String password) throws FailedAuthenticationException {
        UserRecord user = name == null ? null : effectiveUsers().get(lower(name));
        if (user == null) {
            throw new FailedAuthenticationException("User <" + name + "> does not exist");
        }
        return authenticate(user, password);
    }

    private StoreUser authenticate(UserRecord user, String password) throws FailedAuthenticationException {
        if (!user.active) {
            // An inactive account fails with a plain FailedAuthenticationException here, where
            // Crowd throws its InactiveAccountException subclass.
            throw new FailedAuthenticationException("Account of <" + user.name + "> is inactive");
        }
        // The password is kept and compared as plain text; Crowd stores and checks an encoded
        // credential instead.
        if (user.password == null || !user.password.equals(password)) {
            throw new FailedAuthenticationException("Invalid credentials for <" + user.name + ">");
        }
        user.attributes.put(LAST_AUTHENTICATED, new LinkedHashSet<>(Set.of(String.valueOf(System.currentTimeMillis()))));
        return user.snapshot();
    }

    // ---- groups ----

    /** The group of this name in this directory. */
    public synchronized InternalGroup group(long directoryId, String name) throws DirectoryNotFoundException, GroupNotFoundException {
        return groupRecord(directoryId, name).snapshot();
    }

    /** The group of this name in the first active directory that holds it, or null. */
    public synchronized InternalGroup group(String name) {
        GroupRecord group = name == null ? null : effectiveGroups().get(lower(name));
        return group == null ? null : group.snapshot();
    }

    public synchronized InternalGroup addGroup(long directoryId, String name) throws DirectoryNotFoundException, OperationFailedException {
        DirectoryRecord directory = directoryRecord(directoryId);
        if (name == null || name.isBlank()) {
            throw new OperationFailedException("A group needs a name");
        }
        if (directory.groups.containsKey(lower(name))) {
            // A duplicate group name gives OperationFailedException here, where Crowd reports an
            // InvalidGroupException.
            throw new OperationFailedException("Group <" + name + "> already exists in directory " + directory.name);
        }
        GroupRecord group = new GroupRecord(directoryId, name);
        directory.groups.put(lower(name), group);
        return group.snapshot();
    }

    /** Removes the group and every membership in it. */
    public synchronized void removeGroup(long directoryId, String name) throws DirectoryNotFoundException, GroupNotFoundException {
        groupRecord(directoryId, name);
        DirectoryRecord directory = directoryRecord(directoryId);
        directory.groups.remove(lower(name));
        for (UserRecord user : directory.users.values()) {
            user.groups.remove(lower(name));
        }
    }

    // ---- memberships ----

    /** Whether the user directly belongs to the group in this directory; false when either is absent. */
    public synchronized boolean isDirectMember(long directoryId, String userName, String groupName) throws DirectoryNotFoundException {
        UserRecord user = userName == null ? null : directoryRecord(directoryId).users.get(lower(userName));
        return user != null && groupName != null && user.groups.contains(lower(groupName));
    }

    /** Whether the user of this name (across directories) belongs to the group of this name in the user's directory. */
    public synchronized boolean isMember(String userName, String groupName) {
        UserRecord user = userName == null ? null : effectiveUsers().get(lower(userName));
        return user != null && groupName != null && user.groups.contains(lower(groupName));
    }

    /** The names of the groups of the user of this name (across directories), sorted; empty when there is no such user. */
    public synchronized List<String> groupNames(String userName) {
        UserRecord user = userName == null ? null : effectiveUsers().get(lower(userName));
        List<String> result = new ArrayList<>();
        if (user != null) {
            DirectoryRecord directory = directories.get(user.directoryId);
            for (String group : user.groups) {
                result.add(directory.groups.get(group).name);
            }
            result.sort(BY_NAME);
        }
        return result;
    }

    public synchronized void addMembership(long directoryId, String userName, String groupName)
            throws DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException, MembershipAlreadyExistsException {
        UserRecord user = userRecord(directoryId, userName);
        GroupRecord group = groupRecord(directoryId, groupName);
        if (!user.groups.add(lower(group.name))) {
            throw new MembershipAlreadyExistsException("User <" + user.name + "> is already a member of <" + group.name + ">");
        }
    }

    public synchronized void removeMembership(long directoryId, String userName, String groupName)
            throws DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException, MembershipNotFoundException {
        UserRecord user = userRecord(directoryId, userName);
        GroupRecord group = groupRecord(directoryId, groupName);
        if (!user.groups.remove(lower(group.name))) {
            throw new MembershipNotFoundException("User <" + user.name + "> is not a member of <" + group.name + ">");
        }
    }

    // ---- searches ----

    /** Runs an entity or membership query on one directory. */
    public synchronized <T> List<T> search(long directoryId, Query<T> query) throws DirectoryNotFoundException {
        DirectoryRecord directory = directoryRecord(directoryId);
        return run(query, directory.users, directory.groups);
    }

    /** Runs an entity or membership query across the active directories (first directory wins a name). */
    public synchronized <T> List<T> search(Query<T> query) {
        return run(query, effectiveUsers(), effectiveGroups());
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> run(Query<T> query, Map<String, UserRecord> users, Map<String, GroupRecord> groups) {
        Entity returned = query.getEntityDescriptor().getEntityType();
        List<Object> result = new ArrayList<>();
        if (query instanceof EntityQuery) {
            SearchRestriction restriction = ((EntityQuery<T>) query).getSearchRestriction();
            if (returned == Entity.USER) {
                List<UserRecord> matching = new ArrayList<>();
                for (UserRecord user : users.values()) {
                    if (matches(restriction, user::valuesOf)) {
                        matching.add(user);
                    }
                }
                page(sortedUsers(matching), query).forEach(user -> result.add(user.snapshot()));
            } else if (returned == Entity.GROUP) {
                List<GroupRecord> matching = new ArrayList<>();
                for (GroupRecord group : groups.values()) {
                    if (matches(restriction, group::valuesOf)) {
                        matching.add(group);
                    }
                }
                page(sortedGroups(matching), query).forEach(group -> result.add(group.snapshot()));
            } else {
                throw new IllegalArgumentException("Unsupported entity query: " + query);
            }
        } else if (query instanceof MembershipQuery) {
            MembershipQuery<T> membership = (MembershipQuery<T>) query;
            Set<String> names = new LinkedHashSet<>();
            membership.getEntityNamesToMatch().forEach(name -> names.add(lower(name)));
            Entity matched = membership.getEntityToMatch().getEntityType();
            if (membership.isFindChildren() && returned == Entity.USER && matched == Entity.GROUP) {
                // Members of the named groups.
                List<UserRecord> matching = new ArrayList<>();
                for (UserRecord user : users.values()) {
                    if (user.groups.stream().anyMatch(names::contains)) {
                        matching.add(user);
                    }
                }
                page(sortedUsers(matching), query).forEach(user -> result.add(user.snapshot()));
            } else if (!membership.isFindChildren() && returned == Entity.GROUP && matched == Entity.USER) {
                // Groups of the named users, from each user's own directory.
                Set<GroupRecord> matching = new LinkedHashSet<>();
                for (String name : names) {
                    UserRecord user = users.get(name);
                    if (user != null) {
                        DirectoryRecord directory = directories.get(user.directoryId);
                        user.groups.forEach(group -> matching.add(directory.groups.get(group)));
                    }
                }
                page(sortedGroups(matching), query).forEach(group -> result.add(group.snapshot()));
            } else {
                throw new IllegalArgumentException("Unsupported membership query (groups hold no groups here): " + query);
            }
        } else {
            throw new IllegalArgumentException("Unsupported query: " + query);
        }
        return (List<T>) result;
    }

    private static boolean matches(SearchRestriction restriction, Function<String, List<Object>> valuesOf) {
        if (restriction == null || restriction instanceof NullRestriction) {
            return true;
        }
        if (restriction instanceof BooleanRestriction) {
            BooleanRestriction combined = (BooleanRestriction) restriction;
            if (combined.getRestrictions().isEmpty()) {
                return true;
            }
            if (combined.getBooleanLogic() == BooleanRestriction.BooleanLogic.AND) {
                return combined.getRestrictions().stream().allMatch(r -> matches(r, valuesOf));
            }
            return combined.getRestrictions().stream().anyMatch(r -> matches(r, valuesOf));
        }
        if (restriction instanceof PropertyRestriction) {
            PropertyRestriction<?> term = (PropertyRestriction<?>) restriction;
            List<Object> values = valuesOf.apply(term.getProperty().getPropertyName());
            if (term.getValue() == null) {
                // exactly null: the property has no value; starting with or containing nothing: anything.
                return term.getMatchMode() != MatchMode.EXACTLY_MATCHES || values.isEmpty();
            }
            for (Object value : values) {
                if (valueMatches(value, term.getMatchMode(), term.getValue())) {
                    return true;
                }
            }
            return false;
        }
        throw new IllegalArgumentException("Unsupported restriction: " + restriction);
    }

    /** Text compares ignoring case; other values (such as the active flag) must be equal. */
    private static boolean valueMatches(Object actual, MatchMode mode, Object expected) {
        if (!(expected instanceof String)) {
            // Values that are not text are compared for equality whatever the match mode, so a
            // LESS_THAN or GREATER_THAN restriction on them acts as an exact match here, unlike in
            // Crowd.
            return String.valueOf(expected).equalsIgnoreCase(String.valueOf(actual));
        }
        String value = lower(String.valueOf(actual));
        String wanted = lower((String) expected);
        switch (mode) {
            case EXACTLY_MATCHES:
                return value.equals(wanted);
            case STARTS_WITH:
                return value.startsWith(wanted);
            case CONTAINS:
                return value.contains(wanted);
            default:
                // Text compared with LESS_THAN or GREATER_THAN throws here, though those are match
                // modes Crowd supports.
                throw new IllegalArgumentException("Unsupported match mode: " + mode);
        }
    }

    /** The page of the query: from its start index, at most its maximum (a negative maximum means all). */
    private static <E> List<E> page(List<E> sorted, Query<?> query) {
        int from = Math.min(Math.max(query.getStartIndex(), 0), sorted.size());
        int to = query.getMaxResults() < 0 ? sorted.size() : (int) Math.min((long) from + query.getMaxResults(), sorted.size());
        return new ArrayList<>(sorted.subList(from, to));
    }

    // ---- helpers ----

    private Map<String, UserRecord> effectiveUsers() {
        return effective(directory -> directory.users);
    }

    private Map<String, GroupRecord> effectiveGroups() {
        return effective(directory -> directory.groups);
    }

    /** The records of the active directories by lower-case name, the first directory winning a name. */
    private <R> Map<String, R> effective(Function<DirectoryRecord, Map<String, R>> records) {
        Map<String, R> effective = new LinkedHashMap<>();
        for (DirectoryRecord directory : directories.values()) {
            if (directory.active) {
                records.apply(directory).forEach(effective::putIfAbsent);
            }
        }
        return effective;
    }

    private DirectoryRecord directoryRecord(long directoryId) throws DirectoryNotFoundException {
        DirectoryRecord directory = directories.get(directoryId);
        if (directory == null) {
            throw new DirectoryNotFoundException("Directory <" + directoryId + "> does not exist");
        }
        return directory;
    }

    private UserRecord userRecord(long directoryId, String name) throws DirectoryNotFoundException, UserNotFoundException {
        DirectoryRecord directory = directoryRecord(directoryId);
        UserRecord user = name == null ? null : directory.users.get(lower(name));
        if (user == null) {
            throw new UserNotFoundException("User <" + name + "> does not exist in directory " + directory.name);
        }
        return user;
    }

    private GroupRecord groupRecord(long directoryId, String name) throws DirectoryNotFoundException, GroupNotFoundException {
        DirectoryRecord directory = directoryRecord(directoryId);
        GroupRecord group = name == null ? null : directory.groups.get(lower(name));
        if (group == null) {
            throw new GroupNotFoundException("Group <" + name + "> does not exist in directory " + directory.name);
        }
        return group;
    }

    private static List<UserRecord> sortedUsers(Collection<UserRecord> users) {
        List<UserRecord> sorted = new ArrayList<>(users);
        sorted.sort(Comparator.comparing((UserRecord user) -> user.name, BY_NAME).thenComparingLong(user -> user.directoryId));
        return sorted;
    }

    private static List<GroupRecord> sortedGroups(Collection<GroupRecord> groups) {
        List<GroupRecord> sorted = new ArrayList<>(groups);
        sorted.sort(Comparator.comparing((GroupRecord group) -> group.name, BY_NAME).thenComparingLong(group -> group.directoryId));
        return sorted;
    }

    private static List<Object> single(Object value) {
        List<Object> values = new ArrayList<>();
        if (value != null) {
            values.add(value);
        }
        return values;
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    private static String lower(String name) {
        return name.toLowerCase(Locale.ENGLISH);
    }
}
