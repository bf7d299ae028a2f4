/*
 * Reads the sample number rule from a bill's transaction type, using UP when none is given.
 */
package kd.qmc.qcbd.business.helper.inspectexecute;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 检验通用帮助类
 */
public class InspectCommonHelper {

    private static final String DEFAULT_SAMP_NUM_RULE = "UP";

    private InspectCommonHelper() {
    }

    /**
     * The sampnumrule of the bill's transaction type, else "UP".
     */
    public static String getSampNumRule(DynamicObject billObj) {
        DynamicObject transacType = billObj.getDynamicObject("transactype");
        if (transacType != null) {
            String rule = transacType.getString("sampnumrule");
            // A missing transaction type and a null or blank rule all lead to the default.
            if (StringUtils.isNotBlank(rule)) {
                return rule;
            }
        }
        return DEFAULT_SAMP_NUM_RULE;
    }
}
