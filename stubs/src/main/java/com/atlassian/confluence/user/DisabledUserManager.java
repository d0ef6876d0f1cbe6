// Stand-in for the Atlassian host API (Confluence): only the members this plug-in calls.
package com.atlassian.confluence.user;

/** The plug-in only imports this service as a bean; it calls none of its members. */
public interface DisabledUserManager {
}
