// Stand-in for the Atlassian host API (Confluence): only the members this plug-in calls.
package com.atlassian.user;

public interface Entity {

    String getName();
}
