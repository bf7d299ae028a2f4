/*
 * Base class for extension plug-ins of inspection result operations. The caller stores the entity,
 * the trigger data and the options with setContext, then calls the three hooks, which do nothing
 * unless a subclass overrides them. Through BeginInspResOperationTransactionArgs a hook can ask
 * for the operation to be cancelled.
 */
package kd.qmc.qcbd.business.commonmodel.plugin;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.qmc.qcbd.business.commonmodel.plugin.args.AfterInspResOperationArgs;
import kd.qmc.qcbd.business.commonmodel.plugin.args.BeginInspResOperationTransactionArgs;
import kd.qmc.qcbd.business.commonmodel.plugin.args.EndInspResOperationTransactionArgs;

/**
 * 检验结果操作扩展插件基类（qcbd_plugin_cfg 中配置）
 */
public abstract class AbstractInspResultOperationServicePlugIn {

    /**
     * 检验结果实体
     */
    protected MainEntityType billEntityType;

    /**
     * 触发信息：trigger_billids、trigger_entitynumber、trigger_appid、trigger_inspobjnumber
     */
    protected Map<String, Object> operateMeta;

    /**
     * Options of the running operation, as passed to setContext.
     */
    protected OperateOption operateOption;

    /**
     * Keeps the context for the hooks of subclasses.
     */
    public void setContext(MainEntityType billEntityType, Map<String, Object> operateMeta,
            OperateOption operateOption) {
        // The three fields stay null until this call, so hooks must not read them before it.
        this.billEntityType = billEntityType;
        this.operateMeta = operateMeta;
        this.operateOption = operateOption;
    }

    /**
     * Each default hook is empty, so a subclass overrides only the stages it needs.
     */
    public void beginOperationTransaction(BeginInspResOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndInspResOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterInspResOperationArgs e) {
    }
}
