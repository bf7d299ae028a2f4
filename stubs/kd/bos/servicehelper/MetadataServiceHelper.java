// Stand-in for the host platform (kd.bos): the metadata service, registered bill types by name.
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    /** The registered type, or a plain one made (display name = name) and kept. */
    public static synchronized MainEntityType getDataEntityType(String entity) {
        return TYPES.computeIfAbsent(entity, MainEntityType::new);
    }

    public static synchronized void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }

    public static synchronized void clear() {
        TYPES.clear();
    }
}
