// Stand-in for the host platform (kd.bos): the type of an entity (a bill head or an entry).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }
}
