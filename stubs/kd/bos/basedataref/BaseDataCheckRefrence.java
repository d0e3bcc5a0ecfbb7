// Stand-in for the host platform: finds every saved object whose references (on the object, in
// its entries or multi-references) point at a base-data object; one key per entity and table.
package kd.bos.basedataref;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.RefValue;
import kd.bos.entity.BasedataEntityType;
import kd.bos.orm.MemoryDataStore;

public class BaseDataCheckRefrence {

    public List<BaseDataRefenceKey> getAllRefs(BasedataEntityType type, Object pk) {
        Set<String> found = new LinkedHashSet<>();
        for (DynamicObject saved : MemoryDataStore.all()) {
            scan(saved.getDataEntityType().getName(), saved, type.getTableName(), pk, found);
        }
        List<BaseDataRefenceKey> refs = new ArrayList<>();
        for (String key : found) {
            String[] t = key.split("\\|");
            refs.add(new BaseDataRefenceKey(t[0], t[1]));
        }
        return refs;
    }

    private void scan(String entity, DynamicObject row, String table, Object pk, Set<String> found) {
        for (Object value : row.getRawValues().values()) {
            if (value instanceof RefValue && pk.equals(((RefValue) value).getKey())
                    && table.equals(kd.bos.entity.EntityMetadataCache.getDataEntityType(((RefValue) value).getEntity()).getTableName())) {
                found.add(entity + "|" + row.getDataEntityType().getTableName());
            } else if (value instanceof DynamicObjectCollection) {
                for (DynamicObject item : (DynamicObjectCollection) value) {
                    scan(entity, item, table, pk, found);
                }
            }
        }
    }
}
