// Stand-in for the host platform: a transaction; closing it after markRollback() puts the store
// back as it was when the transaction began.
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryDataStore;

public class TXHandle implements AutoCloseable {
    private final Map<String, Map<Object, DynamicObject>> before = MemoryDataStore.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            // Only the in-memory store is put back; link-table rows written through DB stay,
            // unlike a real rolled-back transaction.
            MemoryDataStore.restore(before);
        }
    }
}
