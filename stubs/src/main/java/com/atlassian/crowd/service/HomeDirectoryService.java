// Stand-in for the Atlassian host API (Confluence/Crowd): only the members this plug-in calls.
package com.atlassian.crowd.service;

public interface HomeDirectoryService {

    /** The path of the host's local home folder. */
    String getLocalHome();
}
