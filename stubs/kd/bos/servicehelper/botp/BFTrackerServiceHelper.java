// Stand-in for the host platform (kd.bos): the bill link tracker; reads links from store entity botp_link.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.HostStore;

public class BFTrackerServiceHelper {
    /** Per source bill with links: the target bills (main table id). */
    public static Map<Long, List<BFRow>> findDirtTargetBills(String entity, Long[] billIds) {
        Map<Long, List<BFRow>> out = new LinkedHashMap<>();
        List<DynamicObject> links = HostStore.all().get("botp_link");
        if (links == null || billIds == null) {
            return out;
        }
        for (Long billId : billIds) {
            QFilter from = new QFilter("srcentity", "=", entity).and("srcbillid", "=", billId);
            List<BFRow> rows = new ArrayList<>();
            for (DynamicObject link : links) {
                if (from.test(link::get)) {
                    Long tableId = EntityMetadataCache.loadMainTableDefine(link.getString("targetentity")).getTableId();
                    // Each row carries only the target's main table id, while the platform's rows
                    // also identify the target bill and entry.
                    rows.add(new BFRow(new BFRowId(tableId)));
                }
            }
            if (!rows.isEmpty()) {
                out.put(billId, rows);
            }
        }
        return out;
    }
}
