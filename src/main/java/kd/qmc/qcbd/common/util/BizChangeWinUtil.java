package kd.qmc.qcbd.common.util;

import kd.bos.dataentity.entity.DataEntityState;

/**
 * @ClassName: BizChangeWinUtil
 * @Description: 属性变更判断
 */
public class BizChangeWinUtil {

    private BizChangeWinUtil() {
    }

    /**
     * Whether the user changed the property.
     */
    public static Boolean isPropChanged(DataEntityState state, String prop) {
        // state must not be null. The answer is boxed to Boolean.
        return state.isChanged(prop);
    }
}
