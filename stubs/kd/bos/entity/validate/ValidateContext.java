// Stand-in for the host platform (kd.bos): context the engine hands to validators.
package kd.bos.entity.validate;

import kd.bos.entity.MainEntityType;

/** What a validator knows about the operation besides its data. */
public class ValidateContext {
    private final MainEntityType billEntityType;

    public ValidateContext(MainEntityType billEntityType) {
        this.billEntityType = billEntityType;
    }

    public MainEntityType getBillEntityType() {
        return billEntityType;
    }
}
