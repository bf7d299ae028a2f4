package kd.qmc.qcbd.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @ClassName: DynamicObjPropUtil
 * @Description: 数据对象状态工具
 */
public class DynamicObjPropUtil {

    private DynamicObjPropUtil() {
    }

    /**
     * 首次下推/新建：the object was not read from the database (not saved yet).
     */
    public static boolean isFirstDrawByDyo(DynamicObject obj) {
        // obj must not be null. The result is true for an object built in memory and false for one
        // loaded from the database.
        return !obj.getDataEntityState().getFromDatabase();
    }
}
