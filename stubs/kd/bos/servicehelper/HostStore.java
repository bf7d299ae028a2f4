// Stand-in for the host platform (kd.bos): the in-memory database, entity name to saved objects.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.service.impl.WorkflowServiceImpl;

public class HostStore {
    /** A new map per clear(): the store generation that id counter and singletons follow. */
    private static Map<String, List<DynamicObject>> store = new LinkedHashMap<>();

    /** Empties store, cache, metadata, sent events (and, with the new generation, ids and singletons). */
    public static synchronized void clear() {
        store = new LinkedHashMap<>();
        BusinessDataServiceHelper.CACHE.clear();
        MetadataServiceHelper.clear();
        WorkflowServiceImpl.SENT.clear();
    }

    /** The live stored objects of the entity (made empty when missing). */
    public static List<DynamicObject> list(String entity) {
        return store.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    /** The live store. */
    public static Map<String, List<DynamicObject>> all() {
        return store;
    }
}
