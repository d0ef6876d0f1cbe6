// Stand-in for the Atlassian host API (OSGi java config): only the members this plug-in calls.
package com.atlassian.plugins.osgi.javaconfig.configs.beans;

/** Imported by the plug-in's configuration; the PluginAccessor bean itself comes from AtlassianBeans. */
public class PluginAccessorBean {
}
