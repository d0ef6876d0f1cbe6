// Stand-in for the Atlassian host API (Confluence/Crowd): only the members this plug-in calls.
package com.atlassian.crowd.model.user;

import java.util.Locale;

import com.atlassian.crowd.embedded.api.User;

/** Users are the same user when they share a directory and a name (names ignore case). */
public final class UserComparator {

    private UserComparator() {
    }

    public static boolean equalsObject(User user, Object other) {
        if (user == other) {
            return true;
        }
        if (!(other instanceof User)) {
            return false;
        }
        User that = (User) other;
        return user.getDirectoryId() == that.getDirectoryId() && lower(user.getName()).equals(lower(that.getName()));
    }

    public static int hashCode(User user) {
        return 31 * lower(user.getName()).hashCode() + Long.hashCode(user.getDirectoryId());
    }

    public static int compareTo(User user, User other) {
        int byName = lower(user.getName()).compareTo(lower(other.getName()));
        return byName != 0 ? byName : Long.compare(user.getDirectoryId(), other.getDirectoryId());
    }

    private static String lower(String name) {
        return name == null ? "" : name.toLowerCase(Locale.ENGLISH);
    }
}
