// Stand-in for the host platform (kd.bos): a data entity handed to validators.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** The property's value; an entry of the entity's metadata reads as its (maybe empty) rows. */
    public Object getValue(String prop) {
        DynamicObjectType type = dataEntity.getDynamicObjectType();
        boolean entry = type instanceof MainEntityType && ((MainEntityType) type).getAllEntities().containsKey(prop);
        return entry ? dataEntity.getDynamicObjectCollection(prop) : dataEntity.get(prop);
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }
}
