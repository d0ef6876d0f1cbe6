// Stand-in for the Atlassian host API (Confluence/Crowd): only the members this plug-in calls.
package com.atlassian.crowd.directory;

import java.util.List;

import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.search.query.entity.EntityQuery;

/** One directory's own store, read without the host's aggregation. */
public interface RemoteDirectory {

    <T> List<T> searchUsers(EntityQuery<T> query) throws OperationFailedException;
}
