/*
 * Rejects a save or submit when a bill has no inspection organization, or when another stored bill
 * of the same form already has the same bill number and organization. validate calls
 * getStoreBillNoMap once for the whole batch, so the database is read once per call rather than
 * once per bill. Each bill is then checked against the stored rows grouped under its bill number.
 */
package kd.qmc.qcbd.opplugin.validator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description:品质检验公用校验类,校验质检组织和单据编号唯一。
 * 
 */
public class InSpecUniqueValidatorCommon extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        String operate = this.getOperateKey();
        // Every other operation key returns here, before any query is run.
        if (!"save".equals(operate) && !"submit".equals(operate)) {
            return;
        }
        // 按单据编号获取已存在单据的质检组织和ID
        Map<String, List<DynamicObject>> getStoreBillNoMap = getStoreBillNoMap(dataEntities);
        for (ExtendedDataEntity rowDataEntity : dataEntities) {
            DynamicObject billObj = rowDataEntity.getDataEntity();
            // 判断质检组织是否为空
            DynamicObject org = billObj.getDynamicObject("org");
            if (null == org) {
                addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("请填写质检组织。", "InSpecUniqueValidatorCommon_0", "qmc-qcbd-opplugin")));
                // A bill without an organization gets one error and skips the duplicate check,
                // because that check needs the organization id.
                continue;
            }
            long id = (long)billObj.get("id");
            String billNo = billObj.getString("billno");
            // 根据单据编号map查询相同数据
            List<DynamicObject> itemBillnoObjs = getStoreBillNoMap.get(billNo);
            if (itemBillnoObjs != null) {
                // The query selects org as a plain value, read with getLong and compared directly
                // with this bill's org id.
                Optional<DynamicObject> billNoObjOp = itemBillnoObjs.stream().filter(x -> org.getLong("id") == x.getLong("org")).findAny();
                // The id test lets a stored bill be resaved: for bill number A with org 100 and id
                // 5, a stored row with id 5 passes, while one with id 7 is reported.
                if (billNoObjOp.isPresent() && id != billNoObjOp.get().getLong("id")) {
                    addErrorMessage(rowDataEntity,
                        String.format(ResManager.loadKDString("单据编号和质检组织已存在，请修改其中一项。", "InSpecUniqueValidatorCommon_1", "qmc-qcbd-opplugin")));
                }
            }
        }
    }

    /**
     * 根据单据编号查询已保存单据的单据编号、质检组织和ID，按单据编号分组到Map
     * 
     * @param dataEntities
     * @return
     */
    private Map<String, List<DynamicObject>> getStoreBillNoMap(ExtendedDataEntity[] dataEntities) {
        // The first entity's form name is used to query for every bill, so the batch must hold a
        // single form type.
        String formid = dataEntities[0].getDataEntity().getDataEntityType().getName();
        // 获取所有单据的单据编号
        Set<String> billNos = Arrays.stream(dataEntities).sequential().map(x -> x.getDataEntity().getString("billno")).collect(Collectors.toSet());
        QFilter billFilters = new QFilter("billno", "in", billNos);
        DynamicObjectCollection billColls = QueryServiceHelper.query(formid, "id,org,billno", billFilters.toArray());
        // One bill number can hold rows from several organizations; validate picks out the row
        // with the matching org.
        Map<String, List<DynamicObject>> billNoMap = billColls.stream().collect(Collectors.groupingBy(p -> p.getString("billno")));
        return billNoMap;
    }

}
