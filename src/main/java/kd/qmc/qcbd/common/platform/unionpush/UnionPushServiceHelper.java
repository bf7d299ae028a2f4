/*
 * Reads joint push records (qcbd_unionpushrecord) for a set of source objects and groups them by
 * relation id. Each group is a loose map: its "billno" entry holds the bill numbers, and its
 * "entitytype" entry, if present, holds the target entity. Callers must cast these values
 * themselves.
 */
package kd.qmc.qcbd.common.platform.unionpush;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @ClassName: UnionPushServiceHelper
 * @Description: 联合下推记录
 */
public class UnionPushServiceHelper {

    private static final String UNION_PUSH_RECORD = "qcbd_unionpushrecord";

    private UnionPushServiceHelper() {
    }

    /**
     * Per relation id, the bills pushed from it: "billno" a List&lt;String&gt; and "entitytype"
     * their entity.
     */
    public static Map<Long, Map<String, Object>> findUnionPushRecordByRelationObj(String entity, List<Long> ids) {
        // Relation ids with no record get no key in the result.
        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        QFilter filter = new QFilter("relationentity", "=", entity);
        filter.and("relationid", "in", ids);
        DynamicObjectCollection rows = QueryServiceHelper.query(UNION_PUSH_RECORD,
                "relationid,entitytype,billno", filter.toArray());
        for (DynamicObject row : rows) {
            Long relationId = row.getLong("relationid");
            // The list is created together with the group, so "billno" is present even when every
            // row's number is blank.
            Map<String, Object> record = result.computeIfAbsent(relationId, k -> {
                Map<String, Object> map = new HashMap<>(4);
                map.put("billno", new ArrayList<String>(10));
                return map;
            });
            @SuppressWarnings("unchecked")
            List<String> billnos = (List<String>) record.get("billno");
            String billno = row.getString("billno");
            // Blank numbers are skipped, while duplicates are kept, one per row.
            if (StringUtils.isNotBlank(billno)) {
                billnos.add(billno);
            }
            String entityType = row.getString("entitytype");
            // Only the first non-blank entity type per relation is kept: rows typed X and then Y
            // leave X, and a relation whose rows all lack a type has no "entitytype" key.
            if (StringUtils.isNotBlank(entityType) && !record.containsKey("entitytype")) {
                record.put("entitytype", entityType);
            }
        }
        return result;
    }
}
