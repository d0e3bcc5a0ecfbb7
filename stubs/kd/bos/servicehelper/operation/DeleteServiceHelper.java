// Stand-in for the host platform: deletes saved objects.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.MemoryDataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject row : MemoryDataStore.select(entity, filters, null, -1)) {
            count += MemoryDataStore.delete(entity, row.getPkValue()) ? 1 : 0;
        }
        return count;
    }

    public static int delete(MainEntityType type, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            count += MemoryDataStore.delete(type.getName(), pk) ? 1 : 0;
        }
        return count;
    }
}
