// Stand-in for the Atlassian host API (OSGi java config): only the members this plug-in calls.
package com.atlassian.plugins.osgi.javaconfig.configs.beans;

/** Imported by the plug-in's configuration; the stand-in host has no module factory to publish. */
public class ModuleFactoryBean {
}
