package kd.qmc.qcbd.common.constant.inspres;

/**
 * @ClassName: InspectResProLogConst
 * @Description: 检验结果处理日志常量
 */
public class InspectResProLogConst {

    /**
     * Holds constants only. The private constructor keeps it from being created.
     */
    private InspectResProLogConst() {
    }

    /**
     * 反馈状态 (feedback_status).
     */
    public enum FEEDBACK_STATUS_ENUM {
        /** 等待 */
        W,
        /** 处理中 */
        P,
        /** 失败 */
        F,
        /** 失效 */
        U
    }
}
