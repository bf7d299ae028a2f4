// Stand-in for the host platform (kd.bos): a data entity's state (read from the database, properties the user changed).
package kd.bos.dataentity.entity;

import java.util.HashSet;
import java.util.Set;

public class DataEntityState {
    private boolean fromDatabase;
    private final Set<String> changed = new HashSet<>();

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public boolean isChanged(String prop) {
        return changed.contains(prop);
    }

    public void setChanged(String prop) {
        changed.add(prop);
    }

    public void clearChanged() {
        changed.clear();
    }
}
