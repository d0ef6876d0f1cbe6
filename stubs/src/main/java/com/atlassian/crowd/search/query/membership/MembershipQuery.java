// Stand-in for the Atlassian host API (Confluence/Crowd): only the members this plug-in calls.
package com.atlassian.crowd.search.query.membership;

import java.util.List;

import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.search.EntityDescriptor;

/**
 * A search along direct memberships: the children (members) of the named entities, or the parents
 * (groups) of the named entities.
 */
public class MembershipQuery<T> implements Query<T> {

    private final EntityDescriptor entityToReturn;
    private final EntityDescriptor entityToMatch;
    private final boolean findChildren;
    private final List<String> entityNamesToMatch;
    private final int startIndex;
    private final int maxResults;

    public MembershipQuery(Class<T> returnType, EntityDescriptor entityToReturn, EntityDescriptor entityToMatch,
                           boolean findChildren, List<String> entityNamesToMatch, int startIndex, int maxResults) {
        this.entityToReturn = entityToReturn;
        this.entityToMatch = entityToMatch;
        this.findChildren = findChildren;
        this.entityNamesToMatch = List.copyOf(entityNamesToMatch);
        this.startIndex = startIndex;
        this.maxResults = maxResults;
    }

    /** The kind of entity returned. */
    @Override
    public EntityDescriptor getEntityDescriptor() {
        return entityToReturn;
    }

    public EntityDescriptor getEntityToMatch() {
        return entityToMatch;
    }

    public boolean isFindChildren() {
        return findChildren;
    }

    public List<String> getEntityNamesToMatch() {
        return entityNamesToMatch;
    }

    @Override
    public int getStartIndex() {
        return startIndex;
    }

    @Override
    public int getMaxResults() {
        return maxResults;
    }

    @Override
    public String toString() {
        return "MembershipQuery[" + entityToReturn + (findChildren ? " children of " : " parents of ") + entityToMatch
                + " " + entityNamesToMatch + " from " + startIndex + " max " + maxResults + "]";
    }
}
