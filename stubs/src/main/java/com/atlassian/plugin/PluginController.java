// Stand-in for the Atlassian host API (atlassian-plugins): only the members this plug-in calls.
package com.atlassian.plugin;

/** Imported as a bean by the plug-in but never called. */
public interface PluginController {
}
