/*
 * Finds and acts on the inspection result records tied to bills of one trigger entity. The
 * constructor resolves the result entity from the trigger entity's app id through
 * InspResultConst's map. Each query then runs against that result entity, filtered by
 * ass_entitynumber equal to the trigger entity's name and by ass_billid among the given bill ids.
 * getResPkMap groups result ids by bill id and getResPkVals flattens them; execDockBillResOpr runs
 * an operation over such ids. updateInspObjResult writes back to the inspection objects whether
 * each source bill still has results.
 */
package kd.qmc.qcbd.business.inspresult;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.qmc.qcbd.business.helper.InspObjectHelper;
import kd.qmc.qcbd.common.constant.InspResultConst;

/**
 * 检验结果执行类：触发单据（来源单据）对应的检验结果处理
 */
public class InspResultExcute {

    private final MainEntityType triggerType;

    /**
     * 检验结果实体
     */
    private final String resEntityNumber;

    public InspResultExcute(MainEntityType triggerType) {
        this.triggerType = triggerType;
        // resEntityNumber stays null when the trigger's app id has no entry in the map; the shown
        // map has a single entry, for "im".
        this.resEntityNumber = InspResultConst.getInspresultAppMap().get(triggerType.getAppId());
    }

    public String getResEntityNumber() {
        return resEntityNumber;
    }

    /**
     * Ids of the results of the trigger entity's bills with the given ass_resflag.
     */
    public Set<Long> getResPkVals(Set<String> billIds, String flag) {
        // Ids from every bill go into one set, so the per-bill split is lost.
        Set<Long> pkVals = new HashSet<>(16);
        for (Set<Long> ids : getResPkMap(billIds, flag).values()) {
            pkVals.addAll(ids);
        }
        return pkVals;
    }

    /**
     * The same per ass_billid.
     */
    public Map<String, Set<Long>> getResPkMap(Set<String> billIds, String flag) {
        Map<String, Set<Long>> pkMap = new LinkedHashMap<>(16);
        QFilter filter = getTriggerFilter(billIds).and("ass_resflag", "=", flag);
        for (DynamicObject row : QueryServiceHelper.query(resEntityNumber, "id,ass_billid", filter.toArray())) {
            // computeIfAbsent makes the set at a bill's first row, so a bill with results 7 and 8
            // ends as one key holding {7, 8}. Bills with no matching result get no key, and keys
            // keep first-seen order.
            pkMap.computeIfAbsent(row.getString("ass_billid"), k -> new HashSet<>(16)).add(row.getLong("id"));
        }
        return pkMap;
    }

    /**
     * Runs the operation on the results.
     */
    public OperationResult execDockBillResOpr(Set<Long> resPkVals, String operateKey) {
        // Uses a fresh default OperateOption and returns the host's OperationResult for the caller
        // to inspect.
        return OperationServiceHelper.executeOperate(operateKey, resEntityNumber, resPkVals.toArray(),
                OperateOption.create());
    }

    /**
     * Each inspection object of the bills (srcbillid) gets hasresult: whether a result of its bill
     * is still stored.
     */
    public void updateInspObjResult(List<String> billIds) {
        String inspObjEntity = InspObjectHelper.getInspObjEntityNumberByAppid(triggerType.getAppId());
        // Apps without an inspection object entity skip the update entirely.
        if (inspObjEntity == null) {
            return;
        }
        DynamicObject[] inspObjs = BusinessDataServiceHelper.load(inspObjEntity, "id,srcbillid,hasresult",
                new QFilter("srcbillid", "in", billIds).toArray());
        Set<String> resBillIds = new HashSet<>(16);
        // This query has no ass_resflag filter, so any stored result of a bill counts.
        for (DynamicObject row : QueryServiceHelper.query(resEntityNumber, "ass_billid",
                getTriggerFilter(billIds).toArray())) {
            resBillIds.add(row.getString("ass_billid"));
        }
        for (DynamicObject inspObj : inspObjs) {
            // For example, objects with srcbillid "A" and "B", where only "A" has a result, get
            // true and false; all of them are then saved in one call.
            inspObj.set("hasresult", resBillIds.contains(inspObj.getString("srcbillid")));
        }
        SaveServiceHelper.save(inspObjs);
    }

    /**
     * Base filter shared by both queries: results recorded for this trigger entity, by name, and
     * for one of the bills.
     */
    private QFilter getTriggerFilter(Collection<String> billIds) {
        return new QFilter("ass_entitynumber", "=", triggerType.getName()).and("ass_billid", "in", billIds);
    }
}
