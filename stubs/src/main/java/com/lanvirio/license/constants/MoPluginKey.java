// Stand-in for the maker's licence library: only the members this plug-in calls; it refuses every key.
package com.lanvirio.license.constants;

public enum MoPluginKey {
    CONFLUENCE_BUM
}
