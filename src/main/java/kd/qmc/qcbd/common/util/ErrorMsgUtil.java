/*
 * Builds localized error messages that locate a row. For example, entity "物料信息", row 2 and message
 * m give "物料信息第2行：m"; the two-level form also names a sub-entity row. Both templates load through
 * ResManager with this module's resource type.
 */
package kd.qmc.qcbd.common.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * @ClassName: ErrorMsgUtil
 * @Description: 分录行错误信息
 */
public class ErrorMsgUtil {

    private static final String SYSTEM_TYPE = "qmc-qcbd-common";

    private ErrorMsgUtil() {
    }

    /**
     * "实体第n行：信息".
     */
    public static String getErrMsg(String entity, int row, String msg) {
        return String.format(ResManager.loadKDString("%s第%s行：%s", "ErrorMsgUtil_0", SYSTEM_TYPE),
                entity, row, msg);
    }

    /**
     * "实体第n行子实体第m行：信息", or the single-row form when subEntity is blank.
     */
    public static String getErrMsg(String entity, int row, String subEntity, int subRow, String msg) {
        // A blank subEntity falls back to the one-level template, and subRow is ignored.
        if (StringUtils.isBlank(subEntity)) {
            return getErrMsg(entity, row, msg);
        }
        return String.format(ResManager.loadKDString("%s第%s行%s第%s行：%s", "ErrorMsgUtil_1", SYSTEM_TYPE),
                entity, row, subEntity, subRow, msg);
    }
}
