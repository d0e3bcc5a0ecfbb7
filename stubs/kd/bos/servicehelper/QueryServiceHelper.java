// Stand-in for the host platform: flat rows of the named fields of saved objects (a reference
// gives its key; a field inside an entry gives one row per entry row).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryDataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entity));
        List<String> names = new ArrayList<>();
        for (String field : fields.split(",")) {
            if (!field.trim().isEmpty()) {
                names.add(field.trim());
            }
        }
        if (names.isEmpty()) {
            names.add("id");
        }
        for (DynamicObject saved : MemoryDataStore.select(entity, filters, null, -1)) {
            List<List<Object>> columns = new ArrayList<>();
            int rows = 1;
            for (String name : names) {
                columns.add(QFilter.values(saved, name));
                rows = Math.max(rows, columns.get(columns.size() - 1).size());
            }
            for (int i = 0; i < rows; i++) {
                DynamicObject row = result.addNew();
                for (int c = 0; c < names.size(); c++) {
                    List<Object> values = columns.get(c);
                    row.set(names.get(c), values.isEmpty() ? null : values.get(Math.min(i, values.size() - 1)));
                }
            }
        }
        return result;
    }

    public static boolean exists(String entity, Object pk) {
        return MemoryDataStore.findSaved(entity, pk) != null;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !MemoryDataStore.select(entity, filters, null, 1).isEmpty();
    }
}
