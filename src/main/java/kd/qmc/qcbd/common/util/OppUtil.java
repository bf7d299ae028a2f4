package kd.qmc.qcbd.common.util;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * @ClassName: OppUtil
 * @Description: 操作插件工具
 */
public class OppUtil {

    private static final String IMPORT_TYPE = "importtype";
    private static final String FROM_API = "fromapi";

    private OppUtil() {
    }

    /**
     * Adds the keys the operation does not load yet.
     */
    public static void setFieldKeys(PreparePropertysEventArgs e, String[] keys) {
        // This changes the event's own list in place. Keys already present are not added twice.
        List<String> fieldKeys = e.getFieldKeys();
        for (String key : keys) {
            if (!fieldKeys.contains(key)) {
                fieldKeys.add(key);
            }
        }
    }

    /**
     * 是否引入：the option variable "importtype" is not blank.
     */
    public static Boolean isImport(OperateOption option) {
        // Any non-blank import type counts as an import.
        return StringUtils.isNotBlank(option.getVariableValue(IMPORT_TYPE, ""));
    }

    /**
     * 是否来自API：the option variable "fromapi" is "true".
     */
    public static Boolean isFromApi(OperateOption option) {
        // Only the exact lowercase text "true" counts. "TRUE" or "1" do not.
        return "true".equals(option.getVariableValue(FROM_API, ""));
    }

    /**
     * Data that comes in through an interface (import or API) gets the checks a form already
     * makes on what a user can pick.
     */
    public static Boolean interFaceCheck(OperateOption option) {
        // Either source is enough to make the interface checks apply.
        return isImport(option) || isFromApi(option);
    }
}
