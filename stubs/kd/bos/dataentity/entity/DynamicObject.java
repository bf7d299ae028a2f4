// Stand-in for the host platform (kd.bos): a data entity (bill, base data, entry row or query row), values by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        values.put("id", 0L);
    }

    /** Value by property name or dotted path through nested objects; an exact key wins. */
    public Object get(String path) {
        if (path == null) {
            return null;
        }
        if (values.containsKey(path)) {
            return values.get(path);
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            return null;
        }
        Object head = values.get(path.substring(0, dot));
        return head instanceof DynamicObject ? ((DynamicObject) head).get(path.substring(dot + 1)) : null;
    }

    /** Sets a value and marks its top-level property changed. */
    public void set(String path, Object v) {
        int dot = path.indexOf('.');
        String prop = path;
        if (dot > 0 && !values.containsKey(path) && values.get(path.substring(0, dot)) instanceof DynamicObject) {
            prop = path.substring(0, dot);
            ((DynamicObject) values.get(prop)).set(path.substring(dot + 1), v);
        } else {
            values.put(path, v);
        }
        state.setChanged(prop);
        if (type != null) {
            type.getProperties().add(prop);
        }
    }

    public String getString(String path) {
        Object v = get(path);
        if (v == null) {
            return null;
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
    }

    public long getLong(String path) {
        BigDecimal d = toDecimal(get(path));
        return d == null ? 0L : d.longValue();
    }

    public int getInt(String path) {
        BigDecimal d = toDecimal(get(path));
        return d == null ? 0 : d.intValue();
    }

    public boolean getBoolean(String path) {
        Object v = get(path);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    /** 0 when missing. */
    public BigDecimal getBigDecimal(String path) {
        BigDecimal d = toDecimal(get(path));
        return d == null ? BigDecimal.ZERO : d;
    }

    public Date getDate(String path) {
        Object v = get(path);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    public DynamicObject getDynamicObject(String path) {
        Object v = get(path);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    /** The entry collection; a missing one is made empty, typed by the entry name, and kept. */
    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        Object v = get(path);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        int dot = path.lastIndexOf('.');
        DynamicObject owner = dot < 0 ? this : getDynamicObject(path.substring(0, dot));
        String name = path.substring(dot + 1);
        if (owner == null) {
            return new DynamicObjectCollection(new EntityType(name));
        }
        EntityType rowType = null;
        if (owner.type instanceof MainEntityType) {
            MainEntityType main = (MainEntityType) owner.type;
            rowType = main.getAllEntities().get(name);
            if (rowType == null) {
                rowType = new EntityType(name);
                main.addEntity(rowType);
            }
        }
        DynamicObjectCollection coll = new DynamicObjectCollection(rowType != null ? rowType : new EntityType(name));
        owner.values.put(name, coll);
        if (owner.type != null) {
            owner.type.getProperties().add(name);
        }
        return coll;
    }

    public Object getPkValue() {
        return get("id");
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The live value map, for host use. */
    public Map<String, Object> getValues() {
        return values;
    }

    /** Deep copy of values, nested objects and entry rows; keeps ids and state. */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(type);
        c.values.clear();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            c.values.put(e.getKey(), copyValue(e.getValue()));
        }
        c.state.setFromDatabase(state.getFromDatabase());
        for (String prop : values.keySet()) {
            if (state.isChanged(prop)) {
                c.state.setChanged(prop);
            }
        }
        return c;
    }

    private static Object copyValue(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).copy();
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection dst = new DynamicObjectCollection(src.getDynamicObjectType());
            for (DynamicObject row : src) {
                dst.add(row == null ? null : row.copy());
            }
            return dst;
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    private static BigDecimal toDecimal(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }
}
