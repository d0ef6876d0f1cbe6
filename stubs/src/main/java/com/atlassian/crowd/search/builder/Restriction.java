// Stand-in for the Atlassian host API (Confluence/Crowd): only the members this plug-in calls.
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;

public final class Restriction {

    private Restriction() {
    }

    public static <T> RestrictionWithProperty<T> on(Property<T> property) {
        return new RestrictionWithProperty<>(property);
    }

    public static final class RestrictionWithProperty<T> {

        private final Property<T> property;

        private RestrictionWithProperty(Property<T> property) {
            this.property = property;
        }

        public PropertyRestriction<T> exactlyMatching(T value) {
            return new PropertyRestriction<>(property, MatchMode.EXACTLY_MATCHES, value);
        }

        public PropertyRestriction<T> startingWith(T value) {
            return new PropertyRestriction<>(property, MatchMode.STARTS_WITH, value);
        }

        public PropertyRestriction<T> containing(T value) {
            return new PropertyRestriction<>(property, MatchMode.CONTAINS, value);
        }
    }
}
