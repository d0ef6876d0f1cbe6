// Stand-in for the host application: a user as the in-memory directory store hands it out (a read-only copy).
package host;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.model.user.TimestampedUser;
import com.atlassian.crowd.model.user.UserComparator;

public final class StoreUser implements TimestampedUser, UserWithAttributes {

    private final long directoryId;
    private final String name;
    private final boolean active;
    private final String emailAddress;
    private final String displayName;
    private final String firstName;
    private final String lastName;
    private final Date createdDate;
    private final Map<String, Set<String>> attributes;

    StoreUser(long directoryId, String name, boolean active, String emailAddress, String displayName, String firstName,
              String lastName, Date createdDate, Map<String, Set<String>> attributes) {
        this.directoryId = directoryId;
        this.name = name;
        this.active = active;
        this.emailAddress = emailAddress;
        this.displayName = displayName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.createdDate = new Date(createdDate.getTime());
        Map<String, Set<String>> copy = new LinkedHashMap<>();
        attributes.forEach((key, values) -> copy.put(key, Collections.unmodifiableSet(new LinkedHashSet<>(values))));
        this.attributes = Collections.unmodifiableMap(copy);
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    @Override
    public Date getCreatedDate() {
        return new Date(createdDate.getTime());
    }

    /** The first value of the attribute, or null when the user has none. */
    @Override
    public String getValue(String key) {
        Set<String> values = attributes.get(key);
        return values == null || values.isEmpty() ? null : values.iterator().next();
    }

    @Override
    public Set<String> getKeys() {
        return attributes.keySet();
    }

    @Override
    public int compareTo(com.atlassian.crowd.embedded.api.User other) {
        return UserComparator.compareTo(this, other);
    }

    @Override
    public boolean equals(Object other) {
        return UserComparator.equalsObject(this, other);
    }

    @Override
    public int hashCode() {
        return UserComparator.hashCode(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
