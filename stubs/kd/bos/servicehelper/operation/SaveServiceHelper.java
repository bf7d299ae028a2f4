// Stand-in for the host platform (kd.bos): saves objects into the in-memory store, giving new objects and rows ids.
package kd.bos.servicehelper.operation;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.HostStore;

public class SaveServiceHelper {
    private static final long FIRST_ID = 1_000_000_000_001L;
    /** The store generation the counter belongs to; HostStore.clear() starts a new one. */
    private static Map<?, ?> generation;
    private static long nextId;

    /** Stores a copy of each object (replacing the one with its id); returns the objects, now with ids and read from the database. */
    public static synchronized Object[] save(DynamicObject[] objs) {
        if (objs == null) {
            return new Object[0];
        }
        for (DynamicObject obj : objs) {
            if (obj == null) {
                continue;
            }
            assignIds(obj);
            markSaved(obj);
            String entity = obj.getDataEntityType().getName();
            List<DynamicObject> stored = HostStore.list(entity);
            QFilter same = new QFilter("id", "=", obj.getPkValue());
            int at = -1;
            for (int i = 0; i < stored.size() && at < 0; i++) {
                at = same.test(stored.get(i)::get) ? i : -1;
            }
            if (at >= 0) {
                stored.set(at, obj.copy());
            } else {
                stored.add(obj.copy());
            }
            BusinessDataServiceHelper.removeCache(entity, Collections.singletonList(obj.getPkValue()));
        }
        Object[] out = new Object[objs.length];
        System.arraycopy(objs, 0, out, 0, objs.length);
        return out;
    }

    private static void assignIds(DynamicObject obj) {
        Object id = obj.getPkValue();
        if (id == null || (id instanceof Number && ((Number) id).longValue() == 0L)
            || (id instanceof String && ((String) id).trim().matches("0?"))) {
            if (generation != HostStore.all()) {
                generation = HostStore.all();
                nextId = FIRST_ID;
            }
            // New ids come from a counter that starts at FIRST_ID and restarts with each store
            // generation, unlike the platform, which takes ids from its own id generator.
            obj.getValues().put("id", nextId++);
        }
        forRows(obj, SaveServiceHelper::assignIds);
    }

    private static void markSaved(DynamicObject obj) {
        obj.getDataEntityState().setFromDatabase(true);
        obj.getDataEntityState().clearChanged();
        forRows(obj, SaveServiceHelper::markSaved);
    }

    private static void forRows(DynamicObject obj, java.util.function.Consumer<DynamicObject> action) {
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (row != null) {
                        action.accept(row);
                    }
                }
            }
        }
    }
}
