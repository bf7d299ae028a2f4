// Stand-in for the host platform (kd.bos): the container of singleton plug-in instances, one per class name.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.HostStore;

public class TypesContainer {
    private static final Map<String, Object> INSTANCES = new HashMap<>();
    /** The store generation the instances belong to; HostStore.clear() starts a new one. */
    private static Map<?, ?> generation;

    public static synchronized Object getOrRegisterSingletonInstance(String className) {
        if (generation != HostStore.all()) {
            generation = HostStore.all();
            INSTANCES.clear();
        }
        Object instance = INSTANCES.get(className);
        if (instance == null) {
            try {
                instance = Class.forName(className).newInstance();
            } catch (Exception | LinkageError e) {
                throw new KDBizException("cannot create " + className + ": " + e);
            }
            INSTANCES.put(className, instance);
        }
        return instance;
    }
}
