// Stand-in for the Atlassian host API (Confluence/Crowd): only the members this plug-in calls.
package com.atlassian.crowd.model.group;

import java.util.Locale;

/** A group as a directory holds it: a read-only copy taken when it was looked up, equal by directory and name. */
public class InternalGroup extends GroupTemplate {

    public InternalGroup(String name, long directoryId) {
        super(name, directoryId);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Group)) {
            return false;
        }
        Group that = (Group) other;
        return getDirectoryId() == that.getDirectoryId() && getName().equalsIgnoreCase(that.getName());
    }

    @Override
    public int hashCode() {
        return 31 * getName().toLowerCase(Locale.ENGLISH).hashCode() + Long.hashCode(getDirectoryId());
    }
}
