// Stand-in for the Atlassian host API (Confluence/Crowd): only the members this plug-in calls.
package com.atlassian.crowd.model.group;

import java.util.Locale;

/** A group to be created in a directory. */
public class GroupTemplate implements Group {

    private final String name;
    private final long directoryId;

    public GroupTemplate(String name, long directoryId) {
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
        return getName().toLowerCase(Locale.ENGLISH).compareTo(other.getName().toLowerCase(Locale.ENGLISH));
    }

    @Override
    public String toString() {
        return name;
    }
}
