// Stand-in for the Atlassian host API (Confluence/Crowd): only the members this plug-in calls.
package com.atlassian.crowd.model.user;

import java.util.Locale;

/** A mutable copy of a user, handed to the directory to create or update that user. */
public class UserTemplate implements User {

    private String name;
    private long directoryId;
    private boolean active = true;
    private String emailAddress;
    private String displayName;
    protected String firstName;
    protected String lastName;

    public UserTemplate(String name, long directoryId) {
        this.name = name;
        this.directoryId = directoryId;
    }

    public UserTemplate(com.atlassian.crowd.embedded.api.User user) {
        this.name = user.getName();
        this.directoryId = user.getDirectoryId();
        this.active = user.isActive();
        this.emailAddress = user.getEmailAddress();
        this.displayName = user.getDisplayName();
        if (user instanceof User) {
            this.firstName = ((User) user).getFirstName();
            this.lastName = ((User) user).getLastName();
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }

    public void setDirectoryId(long directoryId) {
        this.directoryId = directoryId;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    /** Users are the same user when they share a directory and a name (names ignore case). */
    @Override
    public int compareTo(com.atlassian.crowd.embedded.api.User other) {
        int byName = lower(name).compareTo(lower(other.getName()));
        return byName != 0 ? byName : Long.compare(directoryId, other.getDirectoryId());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof com.atlassian.crowd.embedded.api.User && compareTo((com.atlassian.crowd.embedded.api.User) other) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * lower(name).hashCode() + Long.hashCode(directoryId);
    }

    private static String lower(String name) {
        return name == null ? "" : name.toLowerCase(Locale.ENGLISH);
    }

    @Override
    public String toString() {
        return name;
    }
}
