// Stand-in for the Atlassian host API (Confluence/Crowd): only the members this plug-in calls.
package com.atlassian.crowd.embedded.api;

import java.util.Set;

public interface UserWithAttributes extends User {

    String getValue(String key);

    Set<String> getKeys();
}
