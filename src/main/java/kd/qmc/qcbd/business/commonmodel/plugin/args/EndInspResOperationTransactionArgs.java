/*
 * Immutable argument for the transaction-end hook, holding only the operation key.
 */
package kd.qmc.qcbd.business.commonmodel.plugin.args;

/**
 * 检验结果操作事务结束参数
 */
public class EndInspResOperationTransactionArgs {

    private final String operationKey;

    public EndInspResOperationTransactionArgs(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
