// Stand-in for the Atlassian host API: only the members this plug-in calls.
package com.atlassian.confluence.core;

public class InsufficientPrivilegeException extends RuntimeException {

    public InsufficientPrivilegeException(String message) {
        super(message);
    }
}
