// Stand-in for the host platform (kd.bos): a data entity handed to validators.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getValue(String prop) {
        return dataEntity.get(prop);
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }
}
