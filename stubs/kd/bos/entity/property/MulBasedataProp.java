// Stand-in for the host platform: a multi-reference, rows that each hold one reference in fbasedataid.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {
    private final DynamicObjectType itemType;

    public MulBasedataProp(String name, String refEntity, String tableName) {
        super(name);
        itemType = new DynamicObjectType(name, tableName);
        itemType.addProperty(new BasedataProp("fbasedataid", refEntity));
    }

    @Override
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
