/*
 * Rejects save or submit of bills whose inspection item rows hold a range whose lower bound
 * exceeds its upper bound. validate walks each bill's material rows and, inside each, the item
 * rows. It checks only rows whose comparator is one of the four bracket forms in RANGE_COMPARISON.
 * It adds one error per offending row, located by its 1-based material row and item row numbers.
 */
package kd.qmc.qcbd.opplugin.validator.projentry;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.qmc.qcbd.common.util.ErrorMsgUtil;
import kd.qmc.qcbd.common.util.StringQMCUtil;

/**
 * 检验项目分录校验：区间比较符的下限值不能大于上限值
 */
public class InspectProjEntryValidator extends AbstractValidator {

    private static final String SYSTEM_TYPE = "qmc-qcbd-opplugin";

    /**
     * 区间比较符
     */
    private static final String[] RANGE_COMPARISON = new String[] {"[ ]", "( )", "[ )", "( ]"};

    /**
     * Only save and submit are checked; each item row with a range comparator and downvalue
     * greater than topvalue gets an error naming its material and item row.
     */
    @Override
    public void validate() {
        // Any other operation key passes without checks.
        if (!StringQMCUtil.inside(getOperateKey(), "save", "submit")) {
            return;
        }
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObjectCollection matRows = dataEntity.getDataEntity().getDynamicObjectCollection("matintoentity");
            for (int i = 0; i < matRows.size(); i++) {
                DynamicObjectCollection itemRows = matRows.get(i).getDynamicObjectCollection("inspsubentity");
                for (int j = 0; j < itemRows.size(); j++) {
                    DynamicObject itemRow = itemRows.get(j);
                    DynamicObject matchFlag = itemRow.getDynamicObject("matchflag");
                    // Rows without a comparator, or with a non-range one such as "<" or "=", are
                    // skipped.
                    if (matchFlag == null || !StringQMCUtil.inside(matchFlag.getString("number"), RANGE_COMPARISON)) {
                        continue;
                    }
                    BigDecimal downValue = itemRow.getBigDecimal("downvalue");
                    BigDecimal topValue = itemRow.getBigDecimal("topvalue");
                    // Only a strictly greater lower value fails, so equal bounds pass; downvalue
                    // 10.5 with topvalue 9.5 fails.
                    if (downValue.compareTo(topValue) > 0) {
                        // Indexes i and j become row numbers i+1 and j+1, so the first item of the
                        // second material reads "物料信息第2行检验信息第1行：…". The error is attached to the
                        // bill as a whole.
                        addErrorMessage(dataEntity, ErrorMsgUtil.getErrMsg(
                                ResManager.loadKDString("物料信息", "InspectProjEntryValidator_0", SYSTEM_TYPE), i + 1,
                                ResManager.loadKDString("检验信息", "InspectProjEntryValidator_1", SYSTEM_TYPE), j + 1,
                                ResManager.loadKDString("下限值不能大于上限值。", "InspectProjEntryValidator_2", SYSTEM_TYPE)));
                    }
                }
            }
        }
    }
}
