// Stand-in for the host platform: a plain data model over one bill object. Entries are the bill's own
// collections; a field set by row goes to the entry whose rows declare it in the entity's metadata,
// any other field to the bill itself.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataModel implements IDataModel {
    private final DynamicObject dataEntity;

    public DataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public Object getValue(String field) {
        return dataEntity.get(field);
    }

    public void setValue(String field, Object value, int row) {
        for (DynamicProperty entry : dataEntity.getDataEntityType().getProperties().values()) {
            if (entry.getItemType() != null && entry.getItemType().getProperties().containsKey(field)) {
                getEntryEntity(entry.getName()).get(row).set(field, value);
                return;
            }
        }
        dataEntity.set(field, value);
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = entry.size();
            entry.addNew();
        }
        return rows;
    }

    /** The stand-in's entries are the bill's live collections, so there is no separate cache to refresh. */
    public void updateEntryCache(DynamicObjectCollection entry) {
    }

    /** The stand-in fires no field change events, so init mode changes nothing. */
    public void beginInit() {
    }

    public void endInit() {
    }
}
