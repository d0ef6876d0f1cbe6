// Stand-in for the Atlassian host API (Confluence): only the members this plug-in calls.
package com.atlassian.confluence.security;

public enum Permission {
    ADMINISTER
}
