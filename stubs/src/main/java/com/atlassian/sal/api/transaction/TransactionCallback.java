// Stand-in for the Atlassian host API (SAL): only the members this plug-in calls.
package com.atlassian.sal.api.transaction;

public interface TransactionCallback<T> {

    T doInTransaction();
}
