// Stand-in for the Atlassian host API (Confluence): only the members this plug-in calls.
package com.atlassian.user;

public class EntityException extends Exception {

    public EntityException(String message) {
        super(message);
    }
}
