package kd.qmc.qcbd.common.constant;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * @ClassName: InspResultConst
 * @Description: 检验结果常量
 */
public class InspResultConst {

    /** 应用id -> 检验结果实体 */
    private static final Map<String, String> INSPRESULT_APP_MAP;

    static {
        Map<String, String> map = new HashMap<>(4);
        map.put("im", "qcbd_inspresult");
        // The map is read-only for callers. get returns null for an app id that is not listed
        // here.
        INSPRESULT_APP_MAP = Collections.unmodifiableMap(map);
    }

    private InspResultConst() {
    }

    /**
     * App id to its inspection result entity.
     */
    public static Map<String, String> getInspresultAppMap() {
        return INSPRESULT_APP_MAP;
    }
}
