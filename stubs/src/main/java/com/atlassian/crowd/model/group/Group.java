// Stand-in for the Atlassian host API (Confluence/Crowd): only the members this plug-in calls.
package com.atlassian.crowd.model.group;

public interface Group extends com.atlassian.crowd.embedded.api.Group {

    long getDirectoryId();
}
