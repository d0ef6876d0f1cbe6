// Stand-in for the Atlassian host API (Confluence/Crowd): only the members this plug-in calls.
package com.atlassian.crowd.util;

public interface I18nHelper {

    String getText(String key);
}
