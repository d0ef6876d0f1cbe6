// Stand-in for the Atlassian host API (Confluence/Crowd): only the members this plug-in calls.
package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.SearchRestriction;

/** No condition: every entity matches. */
public enum NullRestriction implements SearchRestriction {
    INSTANCE
}
