// Stand-in for the Atlassian host API (Confluence/Crowd): only the members this plug-in calls.
package com.atlassian.crowd.embedded.api;

import com.atlassian.crowd.search.EntityDescriptor;

/** A search over one kind of entity: what is returned, which page of it. */
public interface Query<T> {

    EntityDescriptor getEntityDescriptor();

    int getStartIndex();

    int getMaxResults();
}
