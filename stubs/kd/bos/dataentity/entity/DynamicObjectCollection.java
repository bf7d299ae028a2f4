// Stand-in for the host platform (kd.bos): an entry collection, a list of rows with their row type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType rowType;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(DynamicObjectType rowType) {
        this.rowType = rowType;
    }

    /** The row type; without one, the first row's type. */
    public DynamicObjectType getDynamicObjectType() {
        if (rowType == null && !isEmpty() && get(0) != null) {
            return get(0).getDynamicObjectType();
        }
        return rowType;
    }
}
