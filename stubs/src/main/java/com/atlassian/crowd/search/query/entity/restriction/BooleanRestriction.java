// Stand-in for the Atlassian host API (Confluence/Crowd): only the members this plug-in calls.
package com.atlassian.crowd.search.query.entity.restriction;

import java.util.List;

import com.atlassian.crowd.embedded.api.SearchRestriction;

/** All (AND) or any (OR) of several conditions. */
public final class BooleanRestriction implements SearchRestriction {

    public enum BooleanLogic {
        AND,
        OR
    }

    private final BooleanLogic booleanLogic;
    private final List<SearchRestriction> restrictions;

    public BooleanRestriction(BooleanLogic booleanLogic, List<SearchRestriction> restrictions) {
        this.booleanLogic = booleanLogic;
        this.restrictions = List.copyOf(restrictions);
    }

    public BooleanLogic getBooleanLogic() {
        return booleanLogic;
    }

    public List<SearchRestriction> getRestrictions() {
        return restrictions;
    }

    @Override
    public String toString() {
        return booleanLogic + restrictions.toString();
    }
}
