// Stand-in for the host platform: a filter on saved objects. A field may go through references
// (project.id, budgetstage.seqno), into entries (investentry.projectno: any row) and may be YEAR(x);
// a reference compares by its key. Operators: =, !=, <, >, in; < and > against nothing match nothing.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.RefValue;
import kd.bos.orm.MemoryDataStore;

public class QFilter {
    private final String field;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();
    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String field, String cp, Object value) {
        if (value instanceof Enum) {
            throw new IllegalArgumentException("a filter value of " + field + " cannot be an enum: " + value);
        }
        this.field = field.trim();
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String field, String cp, Object value) {
        return and(new QFilter(field, cp, value));
    }

    public QFilter or(QFilter filter) {
        ors.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether a saved object (references kept as keys) passes this filter. */
    public boolean test(DynamicObject row) {
        boolean result = matches(values(row, field));
        for (QFilter and : ands) {
            result = result && and.test(row);
        }
        for (QFilter or : ors) {
            result = result || or.test(row);
        }
        return result;
    }

    private boolean matches(List<Object> candidates) {
        if ("!=".equals(cp) || "<>".equals(cp)) {
            return candidates.stream().noneMatch(c -> same(c, value));
        }
        // Any other operator, such as >= or like, matches nothing in this stub, while the
        // platform's QFilter supports both.
        for (Object c : candidates) {
            if ("=".equals(cp) && same(c, value)
                    || "in".equals(cp) && in(c)
                    || "<".equals(cp) && value != null && compare(c, value) < 0
                    || ">".equals(cp) && value != null && compare(c, value) > 0) {
                return true;
            }
        }
        return false;
    }

    private boolean in(Object candidate) {
        Collection<?> options = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : List.of(value);
        return options.stream().anyMatch(o -> same(candidate, o));
    }

    /** The values a field has on a saved object: one for a plain field, one per row through an entry. */
    public static List<Object> values(DynamicObject row, String field) {
        List<Object> out = new ArrayList<>();
        if (field.toUpperCase().startsWith("YEAR(")) {
            for (Object v : values(row, field.substring(5, field.length() - 1).trim())) {
                if (v instanceof Date) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime((Date) v);
                    out.add(calendar.get(Calendar.YEAR));
                }
            }
            return out;
        }
        collect(row, field.split("\\."), 0, out);
        return out;
    }

    private static void collect(Object current, String[] path, int i, List<Object> out) {
        if (current instanceof RefValue) {
            if (i == path.length || i == path.length - 1 && "id".equals(path[i])) {
                out.add(((RefValue) current).getKey());
                return;
            }
            current = MemoryDataStore.findSaved(((RefValue) current).getEntity(), ((RefValue) current).getKey());
        }
        if (current instanceof Collection) {
            for (Object rowValue : (Collection<?>) current) {
                DynamicObject row = (DynamicObject) rowValue;
                boolean mulRef = row.getRawValues().containsKey("fbasedataid") && (i == path.length || !"fbasedataid".equals(path[i]));
                collect(mulRef ? row.getRawValues().get("fbasedataid") : row, path, i, out);
            }
            return;
        }
        if (i == path.length || current == null) {
            if (current != null) {
                out.add(current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current);
            }
            return;
        }
        DynamicObject row = (DynamicObject) current;
        String name = path[i];
        if ("id".equals(name)) {
            out.add(row.getPkValue());
            return;
        }
        Object next = row.getRawValues().get(name);
        if (next == null && name.endsWith("_id")) {
            next = DynamicObject.keyOf(row.getRawValues().get(name.substring(0, name.length() - 3)));
        }
        collect(next, path, i + 1, out);
    }

    static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return DynamicObject.toBoolean(a) == DynamicObject.toBoolean(b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y) == 0;
        }
        return a.toString().equals(b.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object plain(Object v) {
        return v instanceof DynamicObject || v instanceof RefValue ? DynamicObject.keyOf(v) : v;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
