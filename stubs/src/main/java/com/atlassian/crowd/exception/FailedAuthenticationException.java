// Stand-in for the Atlassian host API (Confluence/Crowd): only the members this plug-in calls.
package com.atlassian.crowd.exception;

public class FailedAuthenticationException extends Exception {

    public FailedAuthenticationException(String message) {
        super(message);
    }
}
