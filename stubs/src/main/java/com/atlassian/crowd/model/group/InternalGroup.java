// Stand-in for the Atlassian host API (Confluence/Crowd): only the members this plug-in calls.
package com.atlassian.crowd.model.group;

import java.util.Locale;

/** A group as a directory holds it: a read-only copy taken when it was looked up. */
public class InternalGroup implements Group {

    private final String name;
    private final long directoryId;

    public InternalGroup(String name, long directoryId) {
        this.name = name;
        this.directoryId = directoryId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }

    @Override
    public int compareTo(com.atlassian.crowd.embedded.api.Group other) {
        return compare(this, other);
    }

    static int compare(com.atlassian.crowd.embedded.api.Group group, com.atlassian.crowd.embedded.api.Group other) {
        return group.getName().toLowerCase(Locale.ENGLISH).compareTo(other.getName().toLowerCase(Locale.ENGLISH));
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Group)) {
            return false;
        }
        Group that = (Group) other;
        return directoryId == that.getDirectoryId() && name.equalsIgnoreCase(that.getName());
    }

    @Override
    public int hashCode() {
        return 31 * name.toLowerCase(Locale.ENGLISH).hashCode() + Long.hashCode(directoryId);
    }

    @Override
    public String toString() {
        return name;
    }
}
