// Stand-in for the host platform: a multi-reference, rows that each hold one reference in fbasedataid.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.EntryProp;

public class MulBasedataProp extends EntryProp {
    public MulBasedataProp(String name, String refEntity, String tableName) {
        super(name, new DynamicObjectType(name, tableName));
        getItemType().addProperty(new BasedataProp("fbasedataid", refEntity));
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return getItemType();
    }
}
