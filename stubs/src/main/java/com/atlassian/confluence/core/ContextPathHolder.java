// Stand-in for the Atlassian host API (Confluence): only the members this plug-in calls.
package com.atlassian.confluence.core;

public interface ContextPathHolder {

    /** The web context path of the host ("" at the root). */
    String getContextPath();
}
