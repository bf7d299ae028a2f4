/*
 * Routes by operation key. Item split requests are checked for split eligibility, while save,
 * submit and audit require the entry table to hold at most one row; any other operation passes
 * unchecked.
 */
package kd.qmc.qcbd.opplugin.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @Description: 检验项目校验类
 */
public class InspectionItemsValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        switch (operateKey) {
            case "itemsplit":
                // 拆分校验方法
                itemSplitValidate();
                break;
            case "save":
            case "submit":
            case "audit":
                checkout();
                break;
            default:
                break;
        }

    }

    /**
     * @Description: 拆分校验方法
     */
    private void itemSplitValidate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            BigDecimal itementry = dataEntity.getDataEntity().getBigDecimal("itementryqty");
            Boolean split = (Boolean)dataEntity.getValue("split");
            String status = dataEntity.getValue("status").toString();
            // Checks run in priority order and only the first failure is reported: already split,
            // then a status other than C, then an entry count of one or less. A split record with
            // status A therefore gets only the already-split error.
            if (split) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("当前数据已拆分，无法再次拆分。",
                    "InspectionItemsValidator_0", "qmc-qcbd-opplugin"));
            } else if (!"C".equals(status)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("当前数据未审核，不允许拆分。",
                    "InspectionItemsValidator_1", "qmc-qcbd-opplugin"));
            } else if (itementry.compareTo(BigDecimal.ONE) <= 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("当前数据的分录数小于等于1，不满足拆分条件。",
                    "InspectionItemsValidator_2", "qmc-qcbd-opplugin"));
            }
        }
    }

    /**
     * @Description: 校验分录只能输入一行
     */
    private void checkout() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            int size = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity").size();
            // Zero or one entry row passes; two or more rows get a single error for the bill, not
            // one per extra row.
            if (size > 1) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("不允许录入多行分录。",
                        "InspectionItemsValidator_3", "qmc-qcbd-opplugin"));
            }
        }
    }
}
