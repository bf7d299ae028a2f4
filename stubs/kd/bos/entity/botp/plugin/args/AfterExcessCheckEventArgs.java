// Stand-in for the host platform (kd.bos): arguments of afterExcessCheck in a write-back.
package kd.bos.entity.botp.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;

/** The target entry and row checked, whether it exceeds, and the message shown. */
public class AfterExcessCheckEventArgs {
    private final EntityType targetEntity;
    private final DynamicObject targetActiveRow;
    private final boolean excess;
    private String message;

    public AfterExcessCheckEventArgs(EntityType targetEntity, DynamicObject targetActiveRow, boolean excess,
            String message) {
        this.targetEntity = targetEntity;
        this.targetActiveRow = targetActiveRow;
        this.excess = excess;
        this.message = message;
    }

    public EntityType getTargetEntity() {
        return targetEntity;
    }

    public DynamicObject getTargetActiveRow() {
        return targetActiveRow;
    }

    public boolean isExcess() {
        return excess;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
