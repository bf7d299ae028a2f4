/*
 * Collects the distinct user ids of an org's quality operator groups, memoizing them per org in a
 * map that the caller owns and passes in.
 */
package kd.qmc.qcbd.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @ClassName: UserUtil
 * @Description: 质检业务组人员
 */
public class UserUtil {

    private static final String QUALITY_GROUP_TYPE = "QC";

    private UserUtil() {
    }

    /**
     * Users of the org's quality group (bd_operatorgroup, grouptype "QC"), kept per org in the map.
     */
    public static List<Long> getQualityOrgUserByOrgid(Long orgId, Map<Long, List<Long>> cache) {
        // An org is queried only on its first call with a given map. The cached list is shared, so
        // a caller that changes it changes what later calls return.
        return cache.computeIfAbsent(orgId, UserUtil::queryQualityOrgUser);
    }

    private static List<Long> queryQualityOrgUser(Long orgId) {
        QFilter filter = new QFilter("createorg", "=", orgId);
        filter.and("grouptype", "=", QUALITY_GROUP_TYPE);
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_operatorgroup", "entryentity.operator",
                filter.toArray());
        List<Long> userIds = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            long userId = row.getLong("entryentity.operator");
            // Rows with a zero operator id are dropped. The contains check keeps each user once,
            // in first-seen order across all of the org's groups.
            if (userId != 0L && !userIds.contains(userId)) {
                userIds.add(userId);
            }
        }
        return userIds;
    }
}
