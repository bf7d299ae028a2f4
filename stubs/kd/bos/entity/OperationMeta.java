// Stand-in for the host platform (kd.bos): an operation's metadata (key, type, plug-in and validator classes).
package kd.bos.entity;

import java.util.List;

public class OperationMeta {
    private final String key;
    private final String type;
    private final List<String> plugins;
    private final List<String> validators;

    public OperationMeta(String key, String type, List<String> plugins, List<String> validators) {
        this.key = key;
        this.type = type;
        this.plugins = plugins;
        this.validators = validators;
    }

    public String getKey() {
        return key;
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
