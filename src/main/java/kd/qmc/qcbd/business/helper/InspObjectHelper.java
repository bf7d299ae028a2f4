package kd.qmc.qcbd.business.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;

/**
 * 检验对象帮助类
 */
public class InspObjectHelper {

    /**
     * 应用与检验对象实体
     */
    private static final Map<String, String> INSP_OBJ_APP_MAP;

    static {
        Map<String, String> appMap = new HashMap<>(2);
        appMap.put("im", "qcbd_inspobj");
        // The map is unmodifiable, so the app mapping is fixed here. Only "im" has an entity, and
        // any other app gives null.
        INSP_OBJ_APP_MAP = Collections.unmodifiableMap(appMap);
    }

    private InspObjectHelper() {
    }

    /**
     * Whether the operation runs from a bill list (variable "operateonlist" is "true").
     */
    public static Boolean isOperateOnList(OperateOption option) {
        // A missing variable reads as "" and gives false. Only the exact lowercase "true" counts.
        return "true".equals(option.getVariableValue("operateonlist", ""));
    }

    /**
     * The inspection object entity of the app, or null.
     */
    public static String getInspObjEntityNumberByAppid(String appId) {
        return INSP_OBJ_APP_MAP.get(appId);
    }
}
