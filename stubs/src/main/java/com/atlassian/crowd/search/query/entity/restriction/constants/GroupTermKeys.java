// Stand-in for the Atlassian host API (Confluence/Crowd): only the members this plug-in calls.
package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.search.query.entity.restriction.Property;

public final class GroupTermKeys {

    public static final Property<String> NAME = new Property<>("name", String.class);

    private GroupTermKeys() {
    }
}
