package kd.qmc.qcbd.common.util;

import java.util.Collection;

/**
 * @ClassName: StringQMCUtil
 * @Description: 字符串工具
 */
public class StringQMCUtil {

    private StringQMCUtil() {
    }

    /**
     * Whether the value equals one of the given texts; a null value is inside none.
     */
    public static boolean inside(String v, String... vs) {
        for (String s : vs) {
            // s.equals(v) is used, so a null v never matches. The candidate texts themselves must
            // not be null.
            if (s.equals(v)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The parts joined by the separator.
     */
    public static String getCombStr(String sep, String[] parts) {
        return String.join(sep, parts);
    }

    /**
     * The values joined by ",".
     */
    public static String getFieldStr(Collection<String> fields) {
        return String.join(",", fields);
    }
}
