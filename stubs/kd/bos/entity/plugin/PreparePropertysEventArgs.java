// Stand-in for the host platform (kd.bos): arguments of onPreparePropertys.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/** The field keys a plug-in asks the engine to load. */
public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
