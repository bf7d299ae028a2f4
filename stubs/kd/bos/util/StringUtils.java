// Stand-in for the host platform (kd.bos): null-safe string checks.
package kd.bos.util;

public class StringUtils {
    public static boolean isNotEmpty(CharSequence s) {
        return s != null && s.length() > 0;
    }
}
