// Stand-in for the Atlassian host API (Confluence/Crowd): only the members this plug-in calls.
package com.atlassian.crowd.embedded.api;

public interface CrowdDirectoryService {

    Directory findDirectoryById(long directoryId);

    /** Whether the directory was synchronised (false when there is no such directory). */
    boolean synchroniseDirectory(long directoryId);
}
