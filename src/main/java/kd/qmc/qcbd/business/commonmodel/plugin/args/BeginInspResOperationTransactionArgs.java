/*
 * Argument of the transaction-start hook: a fixed operation key plus a cancel flag that is false
 * by default.
 */
package kd.qmc.qcbd.business.commonmodel.plugin.args;

/**
 * 检验结果操作事务开始参数；插件可取消操作
 */
public class BeginInspResOperationTransactionArgs {

    private final String operationKey;

    /**
     * A plug-in sets this to ask for the operation to stop.
     */
    private boolean cancelOperation;

    public BeginInspResOperationTransactionArgs(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public boolean isCancelOperation() {
        return cancelOperation;
    }

    public void setCancelOperation(boolean cancelOperation) {
        this.cancelOperation = cancelOperation;
    }
}
