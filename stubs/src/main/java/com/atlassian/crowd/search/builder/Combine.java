// Stand-in for the Atlassian host API (Confluence/Crowd): only the members this plug-in calls.
package com.atlassian.crowd.search.builder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction.BooleanLogic;

public final class Combine {

    private Combine() {
    }

    public static BooleanRestriction allOf(SearchRestriction... restrictions) {
        return allOf(Arrays.asList(restrictions));
    }

    public static BooleanRestriction allOf(Collection<SearchRestriction> restrictions) {
        return new BooleanRestriction(BooleanLogic.AND, new ArrayList<>(restrictions));
    }

    public static BooleanRestriction anyOf(SearchRestriction... restrictions) {
        return new BooleanRestriction(BooleanLogic.OR, Arrays.asList(restrictions));
    }
}
