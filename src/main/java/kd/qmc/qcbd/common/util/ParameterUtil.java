package kd.qmc.qcbd.common.util;

/**
 * @ClassName: ParameterUtil
 * @Description: 系统参数
 */
public class ParameterUtil {

    private ParameterUtil() {
    }

    /**
     * System property "qmc.&lt;prop&gt;.&lt;entity&gt;", or null.
     */
    public static String getQmcSystemProp(String prop, String entity) {
        // This reads a JVM system property, not a stored parameter. prop "a" with entity "b" reads
        // "qmc.a.b".
        return System.getProperty("qmc." + prop + "." + entity);
    }
}
