/*
 * Judges a qualitative item by comparing the measured determination text with the spec value, with
 * the result reversed for ≠.
 */
package kd.qmc.qcbd.business.inspbill.project;

import kd.bos.dataentity.utils.StringUtils;
import kd.qmc.qcbd.common.model.inspbill.project.CheckProjectCaleModel;

/**
 * 定性判定：实测判定值与标准值相等（"≠" 为不相等）
 */
public class QualitativeCheckStrategy implements ICheckProjectCaleStrategy {

    static final String[] COMPARISON = new String[] {"=", "≠"};

    @Override
    public String judgmentResultMain(CheckProjectCaleModel model) {
        String deter = model.getMeasuredValDeter();
        // A blank determination returns "" and leaves the item unjudged.
        if (StringUtils.isBlank(deter)) {
            return "";
        }
        boolean equal = StringUtils.equals(deter, model.getSpecValue());
        // Any comparator other than ≠ is treated as equality.
        if ("≠".equals(model.getMatchFlag())) {
            return equal ? "N" : "Y";
        }
        return equal ? "Y" : "N";
    }
}
