// Stand-in for the host platform (kd.bos): the variables an operation is run with.
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

public class OperateOption {
    private final Map<String, String> variables = new LinkedHashMap<>();

    private OperateOption() {
    }

    public static OperateOption create() {
        return new OperateOption();
    }

    public String getVariableValue(String name, String def) {
        return variables.containsKey(name) ? variables.get(name) : def;
    }

    public void setVariableValue(String name, String v) {
        variables.put(name, v);
    }
}
