// Stand-in for the Atlassian host API (Confluence/Crowd): only the members this plug-in calls.
package com.atlassian.crowd.model.application;

import java.util.List;

public interface Application {

    List<ApplicationDirectoryMapping> getApplicationDirectoryMappings();
}
