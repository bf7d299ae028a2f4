// Stand-in for the host platform (kd.bos): the type of a data entity (name, caption, the property names seen on its objects).
package kd.bos.dataentity.entity;

import java.util.LinkedHashSet;
import java.util.Set;

public class DynamicObjectType {
    private final String name;
    private LocaleString displayName;
    private final Set<String> properties = new LinkedHashSet<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The caption; the name when none is set. */
    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(name);
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** Names of the properties set on objects of this type (live set). */
    public Set<String> getProperties() {
        return properties;
    }
}
