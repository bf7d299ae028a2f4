/*
 * Blocks submitting suspicious-part bills whose entry rows repeat the creation org, material
 * number, supplier, manufacturer, batch number and serial number of an existing record. validate
 * first calls getSuspiciousSet, which gathers the orgs and materials of all bills in the batch and
 * loads matching qcbd_suspicious records not in status A as a set of key strings. Each bill not in
 * status B or C then goes through checkUnique, which builds a key per entry row and reports a row
 * error on a hit. The set is shared and grows as rows pass, so repeats within one bill or across
 * bills in the batch are caught too.
 */
package kd.qmc.qcbd.opplugin.validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.qmc.qcbd.common.util.DynamicObjUtil;

/**
 * 可疑件提交校验器
 */
public class SuspiciousSubmitValidator extends AbstractValidator {
    // 可疑件实体
    private static final String QCBD_SUSPICIOUS = "qcbd_suspicious";
    private static final String STATUS = "status";
    public static final String CREATEORG = "createorg";
    public static final String ENTRYENTITY = "entryentity";
    public static final String BATCHNO = "batchno";
    public static final String MATERIAL = "material";
    public static final String SUPPLIER = "supplier";
    public static final String MANUFACTURER = "manufacturer";
    public static final String SERIALNO = "serialno";

    /**
     * Paths relative to an entry row, used by checkUnique; CHECK_ARR_FIELD lists the same fields
     * as paths from the bill, led by createorg.id, for rows of the query result.
     */
    private static final String[] CHECK_ARR =
            new String[]{MATERIAL + ".number", SUPPLIER, MANUFACTURER, BATCHNO, SERIALNO};
    private static final String[] CHECK_ARR_FIELD =
            new String[]{CREATEORG + ".id", ENTRYENTITY + "." + MATERIAL + ".number",
                    ENTRYENTITY + "." + SUPPLIER + ".id", ENTRYENTITY + "." + MANUFACTURER,
                    ENTRYENTITY + "." + BATCHNO, ENTRYENTITY + "." + SERIALNO};

    @Override
    public void validate() {
        // 需要查询已存在的可疑件信息
        Set<String> suspiciousSet = getSuspiciousSet();

        // An entity in status B or C is skipped; later entities in the same batch are still
        // checked.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();

            String status = dynamicObject.getString(STATUS);
            // 状态为 B 或 C 时跳过该单据
            if ("B".equals(status) || "C".equals(status)) {
                continue;
            }
            // The same set is passed for every bill, so keys added while checking earlier bills
            // count as existing for later ones.
            List<String> errMsglist = checkUnique(suspiciousSet, dynamicObject);
            for (String errMsg : errMsglist) {
                this.addErrorMessage(dataEntity, errMsg);
            }
        }
    }

    /**
     * 校验唯一性，是否已存在相同的返回错误信息
     * 
     * @param checkSet
     *            已存在校验的值
     * @param dynamicObject
     *            可疑件单据
     * @return 错误信息列表
     */
    private List<String> checkUnique(Set<String> checkSet, DynamicObject dynamicObject) {
        List<String> errorList = new ArrayList<>(10);
        List<String> checkList = new ArrayList<>(10);
        Collections.addAll(checkList, CHECK_ARR);
        DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection(ENTRYENTITY);

        for (int i = 0; i < objectCollection.size(); i++) {
            DynamicObject currObj = objectCollection.get(i);
            String currStr = DynamicObjUtil.getOnlyObjStr(currObj, checkList);
            StringBuilder stringBuilder = new StringBuilder();
            // The org id goes first, as createorg.id leads the query-side key; for example, org
            // 100 and an entry string S give the key "100S".
            stringBuilder.append(dynamicObject.getLong("createorg.id"));
            stringBuilder.append(currStr);
            currStr = stringBuilder.toString();
            // On a hit the row is reported with a 1-based number (index 0 is row 1); otherwise the
            // key is added, so with two identical rows in one new bill, row 1 passes and row 2 is
            // reported.
            if (checkSet.contains(currStr)) {
                String errMessage = String.format(ResManager.loadKDString(
                    "可疑件信息第%s行：该创建组织下已存在相同的数据，请修改后重新提交。", "SuspiciousSubmitValidator_0",
                    "qmc-qcbd-opplugin"), i + 1);
                errorList.add(errMessage);
            } else {
                checkSet.add(currStr);
            }
        }

        return errorList;
    }

    /**
     * 获取已存在的可疑件信息，方便快速比较
     * 
     * @return 已存在的可疑件唯一键集合
     */
    private Set<String> getSuspiciousSet() {
        // 构建机构物料过滤条件
        Set<Long> orgSet = new HashSet<>(16);
        Set<String> materialSet = new HashSet<>(16);
        Set<String> suspiciousSet = new HashSet<>(16);
        // Orgs and materials come from every bill in the batch, including bills validate later
        // skips for status B or C, and only narrow the query to records that could match.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject dy = dataEntity.getDataEntity();
            Long createOrg = dy.getLong("createorg.id");
            orgSet.add(createOrg);
            DynamicObjectCollection collection = dy.getDynamicObjectCollection(ENTRYENTITY);
            for (DynamicObject dynamicObject : collection) {
                String materialNum = dynamicObject.getString("material.number");
                materialSet.add(materialNum);
            }
        }
        List<String> checkList = new ArrayList<>(10);
        Collections.addAll(checkList, CHECK_ARR_FIELD);
        // Records in status A are left out, so they never count as existing; the material filter
        // applies to entry rows.
        QFilter[] qFilter = new QFilter[] {new QFilter(CREATEORG + ".id", "in", orgSet),
            new QFilter(ENTRYENTITY + "." + MATERIAL + ".number", "in", materialSet),
            new QFilter(STATUS, "!=", "A")};
        String selectFields = "id,status,createorg.id,entryentity.material.number,entryentity.supplier.id,"
            + "entryentity.manufacturer,entryentity.batchno,entryentity.serialno";
        // Try-with-resources closes the DataSet even if building a key throws.
        try (DataSet dataSet =
            QueryServiceHelper.queryDataSet(SuspiciousSubmitValidator.class.getSimpleName(), QCBD_SUSPICIOUS,
                selectFields, qFilter, null);) {
            for (Row ds : dataSet) {
                // Each row becomes a key from the CHECK_ARR_FIELD values, org id first, for
                // checkUnique to compare its own keys against.
                String onlyObjMapKey = DynamicObjUtil.getOnlyRowStr(ds, checkList);
                suspiciousSet.add(onlyObjMapKey);
            }
        }
        return suspiciousSet;
    }
}
