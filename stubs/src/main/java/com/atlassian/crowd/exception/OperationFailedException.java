// Stand-in for the Atlassian host API (Confluence/Crowd): only the members this plug-in calls.
package com.atlassian.crowd.exception;

public class OperationFailedException extends Exception {

    public OperationFailedException(String message) {
        super(message);
    }
}
