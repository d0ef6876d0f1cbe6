// Stand-in for the host application: a directory as the in-memory directory store hands it out (a read-only copy).
package host;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;

public final class StoreDirectory implements Directory {

    private final long id;
    private final String name;
    private final boolean active;
    private final DirectoryType type;
    private final Set<OperationType> allowedOperations;
    private final Map<String, String> attributes;

    StoreDirectory(long id, String name, boolean active, DirectoryType type, Set<OperationType> allowedOperations,
                   Map<String, String> attributes) {
        this.id = id;
        this.name = name;
        this.active = active;
        this.type = type;
        this.allowedOperations = Collections.unmodifiableSet(allowedOperations.isEmpty()
                ? EnumSet.noneOf(OperationType.class) : EnumSet.copyOf(allowedOperations));
        this.attributes = Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
    }

    @Override
    public Long getId() {
        return id;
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
    public DirectoryType getType() {
        return type;
    }

    @Override
    public Set<OperationType> getAllowedOperations() {
        return allowedOperations;
    }

    @Override
    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Directory && getId().equals(((Directory) other).getId());
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return name;
    }
}
