// Stand-in for the host platform (kd.bos): the metadata cache; gives each entity a stable main table id.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.botp.runtime.TableDefine;

public class EntityMetadataCache {
    private static final Map<String, Long> TABLE_IDS = new HashMap<>();

    /** The entity's main table; null for a blank name. */
    public static synchronized TableDefine loadMainTableDefine(String entity) {
        if (entity == null || entity.trim().isEmpty()) {
            return null;
        }
        Long id = TABLE_IDS.get(entity);
        if (id == null) {
            id = 100001L + TABLE_IDS.size();
            TABLE_IDS.put(entity, id);
        }
        return new TableDefine(id);
    }
}
