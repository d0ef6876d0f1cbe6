// Stand-in for the Atlassian host API (Confluence/Crowd): only the members this plug-in calls.
package com.atlassian.crowd.manager.application;

import com.atlassian.crowd.model.application.Application;

public interface ApplicationManager {

    Application findByName(String name);
}
