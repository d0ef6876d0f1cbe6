// Stand-in for the Atlassian host API (Confluence/Crowd): only the members this plug-in calls.
package com.atlassian.crowd.model.user;

public interface User extends com.atlassian.crowd.embedded.api.User {

    String getFirstName();

    String getLastName();
}
