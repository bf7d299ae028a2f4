package kd.qmc.qcbd.business.custom.ext;

/**
 * 扩展点：提交时未设置联合检验项是否提示（QMC_QCBD_WITHOUTJOINITEM_TIPS）
 */
public interface IWithoutJoinItemTipsClean {

    /**
     * Whether the joint inspection warning is shown.
     */
    Boolean getIsNeedTips();
}
