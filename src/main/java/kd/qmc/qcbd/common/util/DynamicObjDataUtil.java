package kd.qmc.qcbd.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @ClassName: DynamicObjDataUtil
 * @Description: 空安全的数据读取
 */
public class DynamicObjDataUtil {

    private DynamicObjDataUtil() {
    }

    /**
     * The base data or row under the key, or null.
     */
    public static DynamicObject getDynamicObjectDynamicObjectData(DynamicObject obj, String key) {
        if (obj == null) {
            return null;
        }
        return obj.getDynamicObject(key);
    }

    /**
     * The decimal under the key, 0 when missing.
     */
    public static BigDecimal getDynamicObjectBigDecimalData(DynamicObject obj, String key) {
        if (obj == null) {
            return BigDecimal.ZERO;
        }
        // Only a null object maps to zero. A value read from a present object is returned
        // unchanged.
        return obj.getBigDecimal(key);
    }

    /**
     * The text under the key, "" when missing.
     */
    public static String getDynamicObjectStringData(DynamicObject obj, String key) {
        if (obj == null) {
            return "";
        }
        String value = obj.getString(key);
        // A stored null also becomes "", so callers can call string methods on the result without
        // a null check.
        return value == null ? "" : value;
    }

    /**
     * The object's pk, or null.
     */
    public static Object getDynamicObjectPK(DynamicObject obj) {
        // A null object gives a null pk and no exception.
        if (obj == null) {
            return null;
        }
        return obj.getPkValue();
    }
}
