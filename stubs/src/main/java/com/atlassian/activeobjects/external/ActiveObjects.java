// Stand-in for the Atlassian host API (Active Objects): only the members this plug-in calls.
package com.atlassian.activeobjects.external;

/** Imported as a bean by the plug-in but never called. */
public interface ActiveObjects {
}
