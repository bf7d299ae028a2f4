/*
 * Pushes the audit state of joint inspection bills back onto the inspection bills they came from.
 * synchronizeInfo loads the joint bills and groups their source bill ids by source entity. Then,
 * for each entity, it loads the full source bills, sets joininspectstatus on each item row flagged
 * isjoininspect, and saves that entity's bills.
 */
package kd.qmc.qcbd.mservice;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 联合检验服务
 */
public class JoinInspectServiceImpl {

    /**
     * Marks the joint inspection items (isjoininspect) of the inspection bills the joint inspection
     * bills come from: joininspectstatus "Y" on audit, "N" on any other operation.
     */
    public void synchronizeInfo(String entityNumber, Set<Long> billIds, String operation) {
        // Only the source reference fields are loaded, and ids with no matching bill are simply
        // absent.
        DynamicObject[] joinBills = BusinessDataServiceHelper.load(entityNumber, "id,srcbillentity,srcbillid",
                new QFilter("id", "in", billIds).toArray());
        // 按检验单实体归集检验单id
        Map<String, Set<Long>> srcBillMap = new LinkedHashMap<>(4);
        for (DynamicObject joinBill : joinBills) {
            String srcEntity = joinBill.getString("srcbillentity");
            long srcBillId = joinBill.getLong("srcbillid");
            // Joint bills without a source entity or source id are skipped, so no source load is
            // attempted for them.
            if (StringUtils.isBlank(srcEntity) || srcBillId == 0L) {
                continue;
            }
            // The set drops a source bill referenced by several joint bills, so that bill is
            // loaded and saved once.
            srcBillMap.computeIfAbsent(srcEntity, k -> new LinkedHashSet<>(16)).add(srcBillId);
        }
        // The comparison ignores case, so "AUDIT" also gives "Y"; any other key, such as
        // "unaudit", gives "N".
        String status = "audit".equalsIgnoreCase(operation) ? "Y" : "N";
        for (Map.Entry<String, Set<Long>> entry : srcBillMap.entrySet()) {
            // Loading by the entity's full metadata makes the nested material and item rows
            // available for writing.
            DynamicObject[] inspBills = BusinessDataServiceHelper.load(entry.getValue().toArray(),
                    MetadataServiceHelper.getDataEntityType(entry.getKey()));
            for (DynamicObject inspBill : inspBills) {
                for (DynamicObject matRow : inspBill.getDynamicObjectCollection("matintoentity")) {
                    for (DynamicObject itemRow : matRow.getDynamicObjectCollection("inspsubentity")) {
                        if (itemRow.getBoolean("isjoininspect")) {
                            itemRow.set("joininspectstatus", status);
                        }
                    }
                }
            }
            // Saves once per source entity, after each of its bills was updated; item rows not
            // flagged isjoininspect keep their status.
            SaveServiceHelper.save(inspBills);
        }
    }
}
