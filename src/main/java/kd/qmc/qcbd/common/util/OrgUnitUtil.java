package kd.qmc.qcbd.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @ClassName: OrgUnitUtil
 * @Description: 组织工具
 */
public class OrgUnitUtil {

    private OrgUnitUtil() {
    }

    /**
     * The id of the org's frozen bos_org_structure record, or null when it is not frozen.
     */
    public static Object unitOrgIsFreeze(Long orgId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("isfreeze", "=", Boolean.TRUE);
        // A non-null result means frozen. Callers test for null, not for a Boolean.
        DynamicObject structure = QueryServiceHelper.queryOne("bos_org_structure", "id", filter.toArray());
        return structure == null ? null : structure.get("id");
    }
}
