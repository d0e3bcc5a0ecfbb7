// Stand-in for the host platform: a property of an object type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicProperty {
    private final String name;

    public DynamicProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The entity a reference points at; null for any other property. */
    public String getRefEntity() {
        return null;
    }

    /** The row type of an entry or a multi-reference; null for any other property. */
    public DynamicObjectType getItemType() {
        return null;
    }

    public Object getValue(DynamicObject obj) {
        return obj.get(name);
    }

    public void setValue(DynamicObject obj, Object value) {
        obj.set(name, value);
    }

    public void setValueFast(DynamicObject obj, Object value) {
        obj.set(name, value);
    }
}
