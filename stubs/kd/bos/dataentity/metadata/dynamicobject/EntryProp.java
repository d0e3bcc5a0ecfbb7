// Stand-in for the host platform: an entry, a collection of rows of its own type.
package kd.bos.dataentity.metadata.dynamicobject;

public class EntryProp extends DynamicProperty {
    private final DynamicObjectType itemType;

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name);
        this.itemType = itemType;
    }

    @Override
    public DynamicObjectType getItemType() {
        return itemType;
    }
}
