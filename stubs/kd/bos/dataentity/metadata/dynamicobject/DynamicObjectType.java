// Stand-in for the host platform: the type of an object or of an entry row, with its declared
// properties. Entries that the metadata does not declare are added on first use.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType {
    private final String name;
    private String tableName;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this(name, "t_" + name);
    }

    public DynamicObjectType(String name, String tableName) {
        this.name = name;
        this.tableName = tableName;
    }

    public String getName() {
        return name;
    }

    public String getTableName() {
        return tableName;
    }

    public Map<String, DynamicProperty> getProperties() {
        return properties;
    }

    public DynamicProperty getPrimaryKey() {
        return properties.computeIfAbsent("id", DynamicProperty::new);
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    /** The row type of the entry or multi-reference {@code name}; an undeclared one becomes an entry. */
    public DynamicObjectType getItemType(String name) {
        DynamicProperty property = properties.get(name);
        if (property == null || property.getItemType() == null) {
            property = new EntryProp(name, new DynamicObjectType(name, tableName));
            properties.put(name, property);
        }
        return property.getItemType();
    }
}
