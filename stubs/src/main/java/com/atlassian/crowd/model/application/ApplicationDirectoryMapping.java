// Stand-in for the Atlassian host API (Confluence/Crowd): only the members this plug-in calls.
package com.atlassian.crowd.model.application;

import com.atlassian.crowd.embedded.api.Directory;

public interface ApplicationDirectoryMapping {

    Directory getDirectory();
}
