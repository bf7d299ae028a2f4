package kd.qmc.qcbd.business.commonmodel.helper.inspres;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.qmc.qcbd.common.constant.inspres.InspectResProLogConst;

/**
 * 检验结果处理日志帮助类（qcbd_inspres_poclog）
 */
public class InspectResultProcessLogHelper {

    private static final String ENTITY = "qcbd_inspres_poclog";

    private static final String FIELDS = "id,entity,billid,feedback_status,feedback_msg,processstartdate,processor";

    /**
     * 处理中记录的有效时长（秒）
     */
    private static final int EFFECTIVE_SECONDS = 300;

    private InspectResultProcessLogHelper() {
    }

    /**
     * How long, in seconds, a P record holds its bill.
     */
    public static int getEffectiveSeconds() {
        return EFFECTIVE_SECONDS;
    }

    /**
     * True when there is no start date or the holding window since it has passed.
     */
    public static boolean processDateLegal(Date processDate) {
        if (processDate == null) {
            return true;
        }
        long passed = KDDateUtils.now().getTime() - processDate.getTime();
        // The multiplier is a long, so the milliseconds stay in long arithmetic. Example: with 300
        // seconds, a record started 299999 ms ago still holds its bill, and at 300000 ms it is
        // released.
        return passed >= getEffectiveSeconds() * 1000L;
    }

    /**
     * Locks the bills for processing: returns the ids not held by a P record still inside the
     * window; their records (not U) become P with now and the processor.
     */
    public static List<Long> lockBillIds(List<Long> billIds, String processor) {
        List<Long> effectiveIds = new ArrayList<>(10);
        DynamicObject[] logs = loadLogs(billIds);
        // Bills whose P record is still inside the window; these are refused.
        Set<Long> heldIds = new HashSet<>(16);
        for (DynamicObject log : logs) {
            if (InspectResProLogConst.FEEDBACK_STATUS_ENUM.P.name().equals(log.getString("feedback_status"))
                    && !processDateLegal(log.getDate("processstartdate"))) {
                heldIds.add(log.getLong("billid"));
            }
        }
        // Duplicate ids collapse while the caller's order is kept, so each bill is returned once.
        for (Long billId : new LinkedHashSet<>(billIds)) {
            if (!heldIds.contains(billId)) {
                effectiveIds.add(billId);
            }
        }
        // One timestamp for every record, so all bills locked together share the same window
        // start.
        Date now = KDDateUtils.now();
        List<DynamicObject> saveLogs = new ArrayList<>(effectiveIds.size());
        // Only loaded records are updated. A bill with no record, or only U records, is still
        // returned but gets no record here.
        for (DynamicObject log : logs) {
            if (effectiveIds.contains(log.getLong("billid"))) {
                setProcessing(log, now, processor);
                saveLogs.add(log);
            }
        }
        if (!saveLogs.isEmpty()) {
            SaveServiceHelper.save(saveLogs.toArray(new DynamicObject[0]));
        }
        return effectiveIds;
    }

    /**
     * Sets feedback status and message on the bills' records that are not U.
     */
    public static void setFeedBackStatus(List<Long> billIds, String status, String msg) {
        DynamicObject[] logs = loadLogs(billIds);
        for (DynamicObject log : logs) {
            log.set("feedback_status", status);
            log.set("feedback_msg", msg);
        }
        SaveServiceHelper.save(logs);
    }

    /**
     * Deletes every record of the bills.
     */
    public static void delInspResLogs(List<Long> billIds) {
        // Unlike loadLogs there is no status filter, so U records are deleted too.
        DeleteServiceHelper.delete(ENTITY, new QFilter("billid", "in", billIds).toArray());
    }

    /**
     * U records are left out, so the lock and the feedback update never see or change them.
     */
    private static DynamicObject[] loadLogs(List<Long> billIds) {
        QFilter filter = new QFilter("billid", "in", billIds)
                .and("feedback_status", "!=", InspectResProLogConst.FEEDBACK_STATUS_ENUM.U.name());
        return BusinessDataServiceHelper.load(ENTITY, FIELDS, filter.toArray());
    }

    /**
     * processDateLegal measures the window from this start date, so status and date must change
     * together.
     */
    private static void setProcessing(DynamicObject log, Date now, String processor) {
        log.set("feedback_status", InspectResProLogConst.FEEDBACK_STATUS_ENUM.P.name());
        log.set("processstartdate", now);
        log.set("processor", processor);
    }
}
