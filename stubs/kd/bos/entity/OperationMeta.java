// Stand-in for the host platform (kd.bos): an operation's metadata (type, plug-in and validator classes).
package kd.bos.entity;

import java.util.List;

public class OperationMeta {
    private final String type;
    private final List<String> plugins;
    private final List<String> validators;

    public OperationMeta(String type, List<String> plugins, List<String> validators) {
        this.type = type;
        this.plugins = plugins;
        this.validators = validators;
    }

    public String getType() {
        return type;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public List<String> getValidators() {
        return validators;
    }
}
