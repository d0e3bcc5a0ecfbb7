// Stand-in for the host platform: the data model of a form (its bill and the bill's entries).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    Object getValue(String field);

    void setValue(String field, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    void deleteEntryData(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    void updateEntryCache(DynamicObjectCollection entry);

    void beginInit();

    void endInit();
}
