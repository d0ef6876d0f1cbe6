// Stand-in for the Atlassian host API (Confluence/Crowd): only the members this plug-in calls.
package com.atlassian.crowd.manager.directory;

import com.atlassian.crowd.exception.PermissionException;

public class DirectoryPermissionException extends PermissionException {

    public DirectoryPermissionException(String message) {
        super(message);
    }
}
