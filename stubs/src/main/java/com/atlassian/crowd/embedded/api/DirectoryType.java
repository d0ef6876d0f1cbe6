// Stand-in for the Atlassian host API (Confluence/Crowd): only the members this plug-in calls.
package com.atlassian.crowd.embedded.api;

public enum DirectoryType {
    INTERNAL,
    CROWD
}
