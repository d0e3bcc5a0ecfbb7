// Stand-in for the host platform: key generation of the ORM.
package kd.bos.orm;

import kd.bos.entity.MainEntityType;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entity) {
        return MemoryDataStore.newId();
    }

    public long[] genLongIds(MainEntityType type, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = MemoryDataStore.newId();
        }
        return ids;
    }
}
