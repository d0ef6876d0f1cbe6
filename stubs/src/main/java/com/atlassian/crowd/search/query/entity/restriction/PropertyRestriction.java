// Stand-in for the Atlassian host API (Confluence/Crowd): only the members this plug-in calls.
package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.SearchRestriction;

/** A condition on one property: the property matches the value in the given mode. */
public final class PropertyRestriction<T> implements SearchRestriction {

    private final Property<T> property;
    private final MatchMode matchMode;
    private final T value;

    public PropertyRestriction(Property<T> property, MatchMode matchMode, T value) {
        this.property = property;
        this.matchMode = matchMode;
        this.value = value;
    }

    public Property<T> getProperty() {
        return property;
    }

    public MatchMode getMatchMode() {
        return matchMode;
    }

    public T getValue() {
        return value;
    }

    @Override
    public String toString() {
        return property + " " + matchMode + " " + value;
    }
}
