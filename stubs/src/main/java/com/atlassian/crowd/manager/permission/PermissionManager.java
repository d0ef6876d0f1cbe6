// Stand-in for the Atlassian host API (Confluence/Crowd): only the members this plug-in calls.
package com.atlassian.crowd.manager.permission;

/** Crowd's permission service; the plug-in takes it in but calls none of its members. */
public interface PermissionManager {
}
