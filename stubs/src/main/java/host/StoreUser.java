// Stand-in for the host application: a user as the in-memory directory store hands it out (a copy).
package host;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.model.user.TimestampedUser;
import com.atlassian.crowd.model.user.UserTemplate;

public final class StoreUser extends UserTemplate implements TimestampedUser, UserWithAttributes {

    private final Date createdDate;
    private final Map<String, Set<String>> attributes;

    StoreUser(long directoryId, String name, boolean active, String emailAddress, String displayName, String firstName,
              String lastName, Date createdDate, Map<String, Set<String>> attributes) {
        super(name, directoryId);
        setActive(active);
        setEmailAddress(emailAddress);
        setDisplayName(displayName);
        this.firstName = firstName;
        this.lastName = lastName;
        this.createdDate = new Date(createdDate.getTime());
        Map<String, Set<String>> copy = new LinkedHashMap<>();
        attributes.forEach((key, values) -> copy.put(key, Collections.unmodifiableSet(new LinkedHashSet<>(values))));
        this.attributes = Collections.unmodifiableMap(copy);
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
}
