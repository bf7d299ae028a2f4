// Stand-in for the host platform (kd.bos): a business event raised by an operation on bills.
package kd.bos.bec.model;

import java.util.List;

/** The entity, the bills' pks (as text) and the operation. */
public class EntityEvent extends KDBizEvent {
    private List<String> businesskeys;
    private String entityNumber;
    private String operation;

    public EntityEvent() {
    }

    public List<String> getBusinesskeys() {
        return businesskeys;
    }

    public void setBusinesskeys(List<String> businesskeys) {
        this.businesskeys = businesskeys;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }
}
