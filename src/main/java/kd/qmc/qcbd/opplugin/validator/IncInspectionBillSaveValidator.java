/*
 * Blocks saving or submitting a bill that came from a source document and has not been stored yet,
 * when the inspection service reports a material row's inspection configuration as unusable.
 * validate decides per bill whether the check applies and passes that bill alone to checkInfo.
 * checkInfo builds one request per material row and sends the whole list to
 * CkInspectInfoHelper.judgeInspectInfo in a single call. It then matches each returned
 * configuration id back to the rows that carry it.
 */
package kd.qmc.qcbd.opplugin.validator;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.qmc.qcbd.business.helper.inspectexecute.CkInspectInfoHelper;

public class IncInspectionBillSaveValidator extends AbstractValidator {
    private static final String MATINTOENTITY = "matintoentity";

    @Override
    public void validate() {
        final String operate = this.getOperateKey();
        ExtendedDataEntity[] dataEntity = this.getDataEntities();
        for (ExtendedDataEntity rowDataEntity : dataEntity) {
            DynamicObjectCollection matintoEntity =
                (DynamicObjectCollection)rowDataEntity.getValue(MATINTOENTITY);
            // A row counts as drawn from a source only when sourcebillno is non-null and its
            // string form is not empty; one such row is enough.
            final boolean isDraw = matintoEntity.stream()
                .anyMatch(x -> null != x.get("sourcebillno") && StringUtils
                    .isNotEmpty(String.valueOf(x.get("sourcebillno"))));
            // Bills already loaded from the database skip the check, so it runs only while a new
            // bill has not yet been stored.
            boolean isFromDB = rowDataEntity.getDataEntity().getDataEntityState().getFromDatabase();
            // 存在源单编号且单据未保存过时，才校验物料质检信息
            if (isDraw && !isFromDB) {
                checkInfo(new ExtendedDataEntity[] {rowDataEntity}, operate, MATINTOENTITY);
            }
        }
    }

    /**
     * 校验物料质检信息
     *
     * @param dataEntity 单据实体
     * @param operate 操作
     * @param entity 物料分录
     */
    public void checkInfo(ExtendedDataEntity[] dataEntity, String operate, String entity) {
        List<JSONObject> lstReqObj = new ArrayList<>(10);
        DynamicObjectCollection matintoEntity = null;
        for (ExtendedDataEntity matinDataEntity : dataEntity) {
            DynamicObject billObj = matinDataEntity.getDataEntity();
            matintoEntity = billObj.getDynamicObjectCollection(entity);
            for (DynamicObject dynamicObject : matintoEntity) {
                // Each request pairs the row's material configuration id with the bill's
                // organization id and business type number.
                JSONObject jso = new JSONObject();
                jso.put("materialCfg", dynamicObject.getLong("materialcfg.id"));
                jso.put("userOrg", billObj.getLong("org.id"));
                jso.put("bizType", billObj.getString("biztype.number"));
                lstReqObj.add(jso);
            }
        }
        CkInspectInfoHelper ckInspectInfoHelper = new CkInspectInfoHelper();
        DynamicObjectCollection resultInfo = ckInspectInfoHelper.judgeInspectInfo(lstReqObj);
        // validate() hands one bill at a time, so results are matched against that bill's rows.
        if (matintoEntity != null && resultInfo != null) {
            for (DynamicObject dynObj : resultInfo) {
                for (DynamicObject dynamicObject : matintoEntity) {
                    long materialCfgId = dynamicObject.getLong("materialcfg.id");
                    int seq = dynamicObject.getInt("seq");
                    // Every result is compared with every row, so two rows sharing a configuration
                    // are both named; with rows seq 1 (config 101) and seq 2 (config 102) and a
                    // result id of 102, only row 2 gets a message.
                    if (dynObj.getLong("inspectcfgid") == materialCfgId) {
                        // Operations other than save and submit add no message, even when a match
                        // is found.
                        if ("save".equals(operate)) {
                            // Messages are attached to the first entity, the single one that
                            // validate passes in.
                            this.addErrorMessage(dataEntity[0],
                                String.format(ResManager.loadKDString(
                                    "检验物料信息第%s行：物料质检信息不可用，不允许保存。", "IncInspectionBillSaveValidator_0",
                                    "qmc-qcbd-opplugin"),seq));
                        } else if ("submit".equals(operate)) {
                            this.addErrorMessage(dataEntity[0],
                                String.format(ResManager.loadKDString(
                                    "检验物料信息第%s行：物料质检信息不可用，不允许提交。", "IncInspectionBillSaveValidator_1",
                                    "qmc-qcbd-opplugin"),seq));
                        }
                    }
                }
            }
        }
    }
}
