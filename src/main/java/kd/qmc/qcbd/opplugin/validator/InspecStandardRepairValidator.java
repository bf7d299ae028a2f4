/*
 * When a data repair is executed, attaches a warning to each bill saying whether old data will be
 * disabled or overwritten. Only warnings are raised, and other operations get no message.
 */
package kd.qmc.qcbd.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class InspecStandardRepairValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String operate = this.getOperateKey();
        if ("excuterepair".equals(operate)) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject billObj = dataEntity.getDataEntity();
                String repairMethod = billObj.getString("repairmethod");
                String warningTips;
                // Only the exact value N selects the disable wording; any other value, null
                // included, gets the overwrite wording.
                if ("N".equals(repairMethod)) {
                    warningTips = ResManager.loadKDString("数据修复即将开始，旧数据将被禁用。",
                            "InspecStandardRepairValidator_0",
                            "qmc-qcbd-opplugin");
                } else {
                    warningTips = ResManager.loadKDString("数据修复即将开始，旧数据将被覆盖。",
                            "InspecStandardRepairValidator_1",
                            "qmc-qcbd-opplugin");
                }
                this.addWarningMessage(dataEntity, warningTips);
            }
        }
    }
}
