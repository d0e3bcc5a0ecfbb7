// Stand-in for the host platform: a reference to an object of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicProperty {
    private final String refEntity;

    public BasedataProp(String name, String refEntity) {
        super(name);
        this.refEntity = refEntity;
    }

    @Override
    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return EntityMetadataCache.getDataEntityType(refEntity);
    }
}
