// Stand-in for the Atlassian host API (SAL): only the members this plug-in calls.
package com.atlassian.sal.api.pluginsettings;

/** Values are String, List<String>, Map<String, String> or Properties; put(key, null) removes the key. */
public interface PluginSettings {

    Object get(String key);

    Object put(String key, Object value);
}
