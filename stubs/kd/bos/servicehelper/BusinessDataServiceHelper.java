// Stand-in for the host platform (kd.bos): loads copies of stored objects, the *FromCache calls through a small cache.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /** entity -> pk -> cached copy; save, delete and removeCache drop entries. */
    static final Map<String, Map<Object, DynamicObject>> CACHE = new HashMap<>();

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>();
        if (pks != null && type != null) {
            for (Object pk : pks) {
                DynamicObject obj = find(type.getName(), pk);
                if (obj != null) {
                    out.add(fresh(obj));
                }
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    /** Whole objects matching the filters (fields are not narrowed). */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject obj : QueryServiceHelper.match(entity, filters)) {
            out.add(fresh(obj));
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static synchronized DynamicObject loadSingleFromCache(Object pk, String entity) {
        Map<Object, DynamicObject> cache = CACHE.computeIfAbsent(entity, k -> new HashMap<>());
        DynamicObject cached = cache.get(key(pk));
        if (cached == null) {
            DynamicObject obj = find(entity, pk);
            if (obj == null) {
                return null;
            }
            cached = fresh(obj);
            cache.put(key(pk), cached);
        }
        return cached;
    }

    /** pk -> cached copy of each object matching the filters. */
    public static synchronized Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> cache = CACHE.computeIfAbsent(entity, k -> new HashMap<>());
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject obj : QueryServiceHelper.match(entity, filters)) {
            DynamicObject cached = cache.computeIfAbsent(key(obj.getPkValue()), k -> fresh(obj));
            out.put(obj.getPkValue(), cached);
        }
        return out;
    }

    /** Drops the pks from the cache. */
    public static synchronized void removeCache(String entity, Collection<Object> pks) {
        Map<Object, DynamicObject> cache = CACHE.get(entity);
        if (cache != null) {
            pks.forEach(pk -> cache.remove(key(pk)));
        }
    }

    private static DynamicObject find(String entity, Object pk) {
        List<DynamicObject> objs = HostStore.all().get(entity);
        if (objs == null || pk == null) {
            return null;
        }
        QFilter same = new QFilter("id", "=", pk);
        for (DynamicObject obj : objs) {
            if (same.test(obj::get)) {
                return obj;
            }
        }
        return null;
    }

    /** A copy; stored objects were marked read from the database when saved. */
    private static DynamicObject fresh(DynamicObject obj) {
        return obj.copy();
    }

    /** Cache key: numbers (and numeric text) as Long, base data by id. */
    private static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number || pk instanceof String) {
            try {
                return new BigDecimal(pk.toString().trim()).longValueExact();
            } catch (ArithmeticException | NumberFormatException e) {
                return pk;
            }
        }
        return pk;
    }
}
