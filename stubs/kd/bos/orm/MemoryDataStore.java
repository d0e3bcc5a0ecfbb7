// Stand-in for the host platform: the in-memory store behind the ORM and the service helpers.
// Objects are kept per table (entities that share a table are read together), as detached copies
// whose references are keys (RefValue); a load gives a new copy typed as the entity asked for.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

public class MemoryDataStore {
    private static final AtomicLong IDS = new AtomicLong(100000L);
    private static Map<String, Map<Object, DynamicObject>> tables = new HashMap<>();

    /** Empties every saved object and the host's link tables, code rules and workflow processes. */
    public static synchronized void clear() {
        tables = new HashMap<>();
        DB.clearTables();
        CodeRuleServiceHelper.clear();
        WorkflowServiceHelper.clear();
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    public static synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new HashMap<>();
        tables.forEach((table, rows) -> copy.put(table, new LinkedHashMap<>(rows)));
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        tables = snapshot;
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(EntityMetadataCache.getDataEntityType(entity).getTableName(), k -> new LinkedHashMap<>());
    }

    /** Saves an object: keys for it and its rows where they are 0, then a detached copy is kept. */
    public static synchronized void save(DynamicObject obj) {
        giveKeys(obj);
        table(obj.getDataEntityType().getName()).put(obj.getPkValue(), detach(obj));
        obj.setFromDatabase(true);
    }

    private static void giveKeys(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk instanceof Number && ((Number) pk).longValue() == 0L) {
            obj.set("id", newId());
        }
        for (Object value : obj.getRawValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(MemoryDataStore::giveKeys);
            }
        }
    }

    private static DynamicObject detach(DynamicObject obj) {
        DynamicObject saved = new DynamicObject(obj.getDataEntityType());
        for (Map.Entry<String, Object> e : obj.getRawValues().entrySet()) {
            Object value = e.getValue();
            if (value instanceof Enum) {
                throw new IllegalArgumentException("the field " + e.getKey() + " cannot store an enum: " + value);
            }
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) value).getDynamicObjectType());
                ((DynamicObjectCollection) value).forEach(row -> rows.add(detach(row)));
                value = rows;
            } else if (value instanceof DynamicObject) {
                DynamicProperty property = obj.getDataEntityType().getProperties().get(e.getKey());
                DynamicObject target = (DynamicObject) value;
                String entity = property != null && property.getRefEntity() != null ? property.getRefEntity() : target.getDataEntityType().getName();
                value = DynamicObject.toRef(entity, target);
            }
            saved.getRawValues().put(e.getKey(), value);
        }
        return saved;
    }

    /** A new copy of a saved object, typed as {@code type}; its references are read when used. */
    public static DynamicObject attach(DynamicObject saved, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : saved.getRawValues().entrySet()) {
            Object value = e.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectType itemType = type.getItemType(e.getKey());
                DynamicObjectCollection rows = new DynamicObjectCollection(itemType);
                ((DynamicObjectCollection) value).forEach(row -> rows.add(attach(row, itemType)));
                value = rows;
            }
            obj.getRawValues().put(e.getKey(), value);
        }
        obj.setFromDatabase(true);
        return obj;
    }

    /** The saved object itself (not a copy), or null. */
    public static synchronized DynamicObject findSaved(String entity, Object key) {
        return table(entity).get(storedKey(key));
    }

    /** A loaded copy of the saved object, or null. */
    public static DynamicObject find(String entity, Object key) {
        DynamicObject saved = findSaved(entity, key);
        return saved == null ? null : attach(saved, EntityMetadataCache.getDataEntityType(entity));
    }

    /** The saved objects of an entity's table that pass the filters, ordered ("a.b desc,c") and cut to top (0 or less: all). */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            boolean pass = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                pass = pass && (filter == null || filter.test(row));
            }
            if (pass) {
                rows.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] t = part.trim().split("\\s+");
                Comparator<DynamicObject> one = (a, b) -> QFilter.compare(first(a, t[0]), first(b, t[0]));
                if (t.length > 1 && "desc".equalsIgnoreCase(t[1])) {
                    one = one.reversed();
                }
                order = order == null ? one : order.thenComparing(one);
            }
            rows.sort(order);
        }
        return top > 0 && rows.size() > top ? new ArrayList<>(rows.subList(0, top)) : rows;
    }

    private static Object first(DynamicObject row, String field) {
        List<Object> values = QFilter.values(row, field);
        return values.isEmpty() ? null : values.get(0);
    }

    /** Keys are kept as longs, so an int key finds the same object. */
    private static Object storedKey(Object key) {
        return key instanceof Number ? (Object) ((Number) key).longValue() : key;
    }

    public static synchronized boolean delete(String entity, Object key) {
        return table(entity).remove(storedKey(key)) != null;
    }

    /** Every saved object with the name of the entity it was saved as. */
    public static synchronized List<DynamicObject> all() {
        List<DynamicObject> rows = new ArrayList<>();
        tables.values().forEach(t -> rows.addAll(t.values()));
        return rows;
    }
}
