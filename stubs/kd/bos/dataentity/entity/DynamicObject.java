// Stand-in for the host platform: an object of an entity or an entry row, its values kept by
// property name. A reference is held as the object set on it, or as a key (RefValue) that is read
// as the object as stored now; "x_id" reads and writes the key of reference x.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.MemoryDataStore;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private boolean fromDatabase;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return new DataEntityState(fromDatabase);
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    /** The values as kept, references unresolved: for the stand-in's store. */
    public Map<String, Object> getRawValues() {
        return values;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    public Object get(String name) {
        if ("id".equals(name)) {
            return getPkValue();
        }
        String base = refBase(name);
        if (base != null) {
            return keyOf(values.get(base));
        }
        Object value = values.get(name);
        if (value instanceof RefValue) {
            DynamicObject target = MemoryDataStore.find(((RefValue) value).getEntity(), ((RefValue) value).getKey());
            if (target != null) {
                values.put(name, target);
            }
            return target;
        }
        if (value == null) {
            DynamicProperty property = type.getProperties().get(name);
            if (property != null && property.getItemType() != null) {
                return getDynamicObjectCollection(name);
            }
        }
        return value;
    }

    public void set(String name, Object value) {
        String base = refBase(name);
        if (base != null) {
            values.put(base, toRef(refEntity(base), value));
            return;
        }
        if ("id".equals(name) && value instanceof Number) {
            value = ((Number) value).longValue();
        }
        DynamicProperty property = type.getProperties().get(name);
        if (property != null && property.getRefEntity() != null && !(value instanceof DynamicObject)) {
            value = toRef(property.getRefEntity(), value);
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value == null ? null : String.valueOf(value);
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        return value instanceof ILocaleString ? (ILocaleString) value : new LocaleString(value == null ? null : String.valueOf(value));
    }

    /** An amount; one never set (or empty) reads as zero, as the host's amount fields do. */
    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value == null ? "" : value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public long getLong(String name) {
        Object raw = values.get(name);
        Object value = raw instanceof RefValue ? ((RefValue) raw).getKey() : get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value == null ? "" : value.toString().trim();
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value == null) {
            value = new DynamicObjectCollection(type.getItemType(name));
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    /** A deep copy: entries are copied row by row, references stay as they are. */
    public DynamicObject copy(boolean clearPrimaryKey) {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object value = e.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) value).getDynamicObjectType());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(row.copy(clearPrimaryKey));
                }
                value = rows;
            }
            copy.values.put(e.getKey(), value);
        }
        if (clearPrimaryKey) {
            copy.values.remove("id");
        }
        return copy;
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    /** The key of a reference value: an object's key, a kept key or a bare key; 0 when empty. */
    public static Object keyOf(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof RefValue) {
            return ((RefValue) value).getKey();
        }
        return value == null ? Long.valueOf(0L) : value;
    }

    /** For "x_id" where x is a reference (declared, or holding an object or a key): x; else null. */
    private String refBase(String name) {
        if (!name.endsWith("_id") || type.getProperties().containsKey(name)) {
            return null;
        }
        String base = name.substring(0, name.length() - 3);
        Object value = values.get(base);
        return refEntity(base) != null || value instanceof DynamicObject || value instanceof RefValue ? base : null;
    }

    private String refEntity(String base) {
        DynamicProperty property = type.getProperties().get(base);
        if (property != null && property.getRefEntity() != null) {
            return property.getRefEntity();
        }
        Object value = values.get(base);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getDataEntityType().getName();
        }
        return value instanceof RefValue ? ((RefValue) value).getEntity() : null;
    }

    /** A reference kept as a key: from an object, a kept key or a bare key; null when empty. */
    public static RefValue toRef(String entity, Object key) {
        if (key instanceof DynamicObject) {
            key = ((DynamicObject) key).getPkValue();
        }
        if (key instanceof RefValue) {
            key = ((RefValue) key).getKey();
        }
        if (key == null || "".equals(key) || "0".equals(key) || key instanceof Number && ((Number) key).longValue() == 0L) {
            return null;
        }
        return new RefValue(entity, key instanceof Number ? ((Number) key).longValue() : key);
    }
}
