// Stand-in for the host platform (kd.bos): base class of operation validators.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

/** A validator checks the bills of one operation and collects messages for them. */
public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    protected String entityKey;
    protected ValidateContext validateContext;
    private String operateKey;
    private OperateOption option;
    private final List<OperateErrorInfo> messages = new ArrayList<>();

    /** Called by the engine before {@link #validate()}. */
    public void initialize(ExtendedDataEntity[] data, String entityKey, String operateKey, OperateOption option,
            ValidateContext ctx) {
        this.dataEntities = data;
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.validateContext = ctx;
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        if (option == null) {
            option = OperateOption.create();
        }
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Warning);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        Object pk = dataEntity == null ? null : dataEntity.getBillPkId();
        messages.add(new OperateErrorInfo(message, level, pk, indexOf(dataEntity)));
    }

    /** Messages collected so far, in the order they were added. */
    public List<OperateErrorInfo> getMessages() {
        return messages;
    }

    private int indexOf(ExtendedDataEntity dataEntity) {
        if (dataEntities != null && dataEntity != null) {
            for (int i = 0; i < dataEntities.length; i++) {
                if (dataEntities[i] == dataEntity || dataEntities[i].getDataEntity() == dataEntity.getDataEntity()) {
                    return i;
                }
            }
        }
        return -1;
    }
}
