// Stand-in for the host platform (kd.bos): a bill's metadata (app id, entry types, configured operations).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MainEntityType extends EntityType {
    private String appId;
    private final Map<String, EntityType> entities = new LinkedHashMap<>();
    private final Map<String, OperationMeta> operations = new HashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** Entry types by name (live map). */
    public Map<String, EntityType> getAllEntities() {
        return entities;
    }

    public void addEntity(EntityType entity) {
        entities.put(entity.getName(), entity);
    }

    public void addOperation(String key, String type, List<String> plugins, List<String> validators) {
        operations.put(key, new OperationMeta(type,
            plugins == null ? new ArrayList<>() : plugins, validators == null ? new ArrayList<>() : validators));
    }

    /** The operation configured under the key, or null. */
    public OperationMeta getOperation(String key) {
        return operations.get(key);
    }
}
