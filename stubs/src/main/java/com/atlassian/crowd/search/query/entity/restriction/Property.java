// Stand-in for the Atlassian host API (Confluence/Crowd): only the members this plug-in calls.
package com.atlassian.crowd.search.query.entity.restriction;

/** A searchable property of an entity: a field, or otherwise an attribute of that name (the type fixes T). */
public final class Property<T> {

    private final String propertyName;

    public Property(String propertyName, Class<T> propertyType) {
        this.propertyName = propertyName;
    }

    public String getPropertyName() {
        return propertyName;
    }

    @Override
    public String toString() {
        return propertyName;
    }
}
