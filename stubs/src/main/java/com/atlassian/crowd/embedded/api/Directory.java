// Stand-in for the Atlassian host API (Confluence/Crowd): only the members this plug-in calls.
package com.atlassian.crowd.embedded.api;

import java.util.Map;
import java.util.Set;

public interface Directory {

    Long getId();

    String getName();

    boolean isActive();

    DirectoryType getType();

    Set<OperationType> getAllowedOperations();

    Map<String, String> getAttributes();
}
