// Stand-in for the host platform (kd.bos): base class of operation service plug-ins.
package kd.bos.entity.plugin;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/** Hooks the operation engine calls in order; all empty here. */
public abstract class AbstractOperationServicePlugIn {
    protected OperateOption operateOption;
    protected Map<String, Object> operateMeta;

    /** Called by the engine first: the option and the operation's meta ("key", "type"). */
    public void initialize(OperateOption option, Map<String, Object> operateMeta) {
        this.operateOption = option;
        this.operateMeta = operateMeta;
    }

    public OperateOption getOption() {
        return operateOption;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
