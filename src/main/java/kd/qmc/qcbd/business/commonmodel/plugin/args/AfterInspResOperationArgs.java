/*
 * Immutable argument for the after-operation hook, holding only the operation key.
 */
package kd.qmc.qcbd.business.commonmodel.plugin.args;

/**
 * 检验结果操作完成后参数
 */
public class AfterInspResOperationArgs {

    private final String operationKey;

    public AfterInspResOperationArgs(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
