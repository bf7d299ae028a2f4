// Stand-in for the host platform (kd.bos): the resource manager for localized texts; returns the text as given.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String group, Object... args) {
        return text;
    }
}
