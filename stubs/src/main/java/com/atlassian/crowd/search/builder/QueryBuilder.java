// Stand-in for the Atlassian host API (Confluence/Crowd): only the members this plug-in calls.
package com.atlassian.crowd.search.builder;

import java.util.Arrays;
import java.util.List;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.NullRestriction;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

public final class QueryBuilder {

    private QueryBuilder() {
    }

    public static <T> PartialEntityQuery<T> queryFor(Class<T> returnType, EntityDescriptor entity) {
        return new PartialEntityQuery<>(returnType, entity, NullRestriction.INSTANCE, 0);
    }

    public static <T> EntityQuery<T> queryFor(Class<T> returnType, EntityDescriptor entity, SearchRestriction restriction,
                                              int startIndex, int maxResults) {
        return new EntityQuery<>(returnType, entity, restriction, startIndex, maxResults);
    }

    public static final class PartialEntityQuery<T> {

        private final Class<T> returnType;
        private final EntityDescriptor entity;
        private final SearchRestriction restriction;
        private final int startIndex;

        private PartialEntityQuery(Class<T> returnType, EntityDescriptor entity, SearchRestriction restriction, int startIndex) {
            this.returnType = returnType;
            this.entity = entity;
            this.restriction = restriction;
            this.startIndex = startIndex;
        }

        public PartialEntityQuery<T> with(SearchRestriction restriction) {
            return new PartialEntityQuery<>(returnType, entity, restriction, startIndex);
        }

        public PartialEntityQuery<T> startingAt(int startIndex) {
            return new PartialEntityQuery<>(returnType, entity, restriction, startIndex);
        }

        public EntityQuery<T> returningAtMost(int maxResults) {
            return new EntityQuery<>(returnType, entity, restriction, startIndex, maxResults);
        }

        /** Members of the entities to be named next. */
        public PartialMembershipQuery<T> childrenOf(EntityDescriptor entityToMatch) {
            return new PartialMembershipQuery<>(returnType, entity, entityToMatch, true, List.of());
        }

        /** Groups of the entities to be named next. */
        public PartialMembershipQuery<T> parentsOf(EntityDescriptor entityToMatch) {
            return new PartialMembershipQuery<>(returnType, entity, entityToMatch, false, List.of());
        }
    }

    public static final class PartialMembershipQuery<T> {

        private final Class<T> returnType;
        private final EntityDescriptor entityToReturn;
        private final EntityDescriptor entityToMatch;
        private final boolean findChildren;
        private final List<String> names;

        private PartialMembershipQuery(Class<T> returnType, EntityDescriptor entityToReturn, EntityDescriptor entityToMatch,
                                       boolean findChildren, List<String> names) {
            this.returnType = returnType;
            this.entityToReturn = entityToReturn;
            this.entityToMatch = entityToMatch;
            this.findChildren = findChildren;
            this.names = names;
        }

        public PartialMembershipQuery<T> withName(String name) {
            return withNames(name);
        }

        public PartialMembershipQuery<T> withNames(String... names) {
            return new PartialMembershipQuery<>(returnType, entityToReturn, entityToMatch, findChildren, Arrays.asList(names));
        }

        public MembershipQuery<T> returningAtMost(int maxResults) {
            return new MembershipQuery<>(returnType, entityToReturn, entityToMatch, findChildren, names, 0, maxResults);
        }
    }
}
