package kd.qmc.qcbd.mservice.api;

import java.util.Set;

/**
 * 扩展点：联合检验单审核后更新检验项（QMC_QCBD_IJIONINSPECTAUDITSERVICE）
 */
public interface IJoinInspectAuditService {

    /**
     * Runs after the joint inspection info of the bills was synchronised.
     */
    void updateMeasureItemLater(String entityNumber, Set<Long> billIds, String operation);
}
