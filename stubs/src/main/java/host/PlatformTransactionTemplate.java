// Stand-in for the host application: SAL transaction template over the in-memory stores.
package host;

import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

/** The in-memory stores have no transactions: the callback runs at once on the caller's thread. */
public class PlatformTransactionTemplate implements TransactionTemplate {

    @Override
    public <T> T execute(TransactionCallback<T> action) {
        return action.doInTransaction();
    }
}
