// Stand-in for the host platform (kd.bos): the extension plug-in proxy; finds implementations with java.util.ServiceLoader.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

public class PluginProxy<T> {
    private final List<T> plugins;

    private PluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    /** The implementations of cls that ServiceLoader finds. */
    public static <T> PluginProxy<T> create(Class<T> cls, String key) {
        List<T> found = new ArrayList<>();
        for (T plugin : ServiceLoader.load(cls)) {
            found.add(plugin);
        }
        return new PluginProxy<>(found);
    }

    /** Just the local implementation. */
    public static <T> PluginProxy<T> create(T local, Class<T> cls, String key, Object filter) {
        return new PluginProxy<>(local == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(local)));
    }

    public List<T> getPlugins() {
        return plugins;
    }

    /** Calls each plug-in; their answers in order. */
    public <R> List<R> callReplace(Function<T, R> fn) {
        List<R> out = new ArrayList<>();
        for (T plugin : plugins) {
            out.add(fn.apply(plugin));
        }
        return out;
    }
}
