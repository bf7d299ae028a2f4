// Stand-in for the host platform (kd.bos): the operation engine (executeOperate).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.OperationMeta;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Runs an operation as the host does: plug-ins and validators from the entity's metadata, bills with an error
 * left out, then the transaction hooks and what the operation type does to the store.
 */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String key, String entity, Object[] pks, OperateOption option) {
        return executeOperate(key, entity,
                BusinessDataServiceHelper.load(pks, MetadataServiceHelper.getDataEntityType(entity)), option);
    }

    public static OperationResult executeOperate(String key, String entity, DynamicObject[] objs,
            OperateOption option) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        DynamicObject[] bills = objs == null ? new DynamicObject[0] : objs;
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
        OperationMeta meta = type.getOperation(key);
        String opType = meta == null || meta.getType() == null || meta.getType().isEmpty() ? key : meta.getType();

        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String cls : names(meta == null ? null : meta.getPlugins())) {
            plugins.add((AbstractOperationServicePlugIn) newInstance(cls));
        }
        AddValidatorsEventArgs addArgs = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            Map<String, Object> operateMeta = new HashMap<>();
            operateMeta.put("key", key);
            operateMeta.put("type", opType);
            plugin.initialize(opt, operateMeta);
            plugin.onPreparePropertys(new PreparePropertysEventArgs());
            plugin.onAddValidators(addArgs);
        }
        List<AbstractValidator> validators = new ArrayList<>();
        for (String cls : names(meta == null ? null : meta.getValidators())) {
            validators.add((AbstractValidator) newInstance(cls));
        }
        validators.addAll(addArgs.getValidators());

        ExtendedDataEntity[] extended = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            extended[i] = new ExtendedDataEntity(bills[i]);
        }
        List<OperateErrorInfo> infos = new ArrayList<>();
        Set<Integer> failed = new HashSet<>();
        if (bills.length > 0) {
            for (AbstractValidator validator : validators) {
                validator.initialize(extended.clone(), entity, key, opt, new ValidateContext(type));
                validator.validate();
                for (OperateErrorInfo info : validator.getMessages()) {
                    infos.add(info);
                    if (info.getLevel() != ErrorLevel.Warning) {
                        failed.add(info.getDataEntityIndex());
                    }
                }
            }
        }

        List<DynamicObject> passed = new ArrayList<>();
        for (int i = 0; i < bills.length; i++) {
            if (!failed.contains(i)) {
                passed.add(bills[i]);
            }
        }
        List<Object> successPks = new ArrayList<>();
        if (!passed.isEmpty()) {
            DynamicObject[] data = passed.toArray(new DynamicObject[0]);
            BeforeOperationArgs beforeArgs = new BeforeOperationArgs(data);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beforeExecuteOperationTransaction(beforeArgs);
            }
            BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(data);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beginOperationTransaction(beginArgs);
            }
            data = beginArgs.getDataEntities() == null ? new DynamicObject[0] : beginArgs.getDataEntities();
            // Only the before-execute and begin-transaction hooks run before the store is changed;
            // endOperationTransaction and afterExecuteOperationTransaction, which the platform
            // calls after the data is written, are never called in this stub.
            store(entity, opType, data);
            for (DynamicObject bill : data) {
                successPks.add(bill.getPkValue());
            }
        }

        StringBuilder message = new StringBuilder();
        for (OperateErrorInfo info : infos) {
            if (info.getLevel() != ErrorLevel.Warning) {
                message.append(message.length() > 0 ? "\n" : "").append(info.getMessage());
            }
        }
        return new OperationResult(!hasError(infos), successPks, message.toString(), infos);
    }

    /** What the operation type does to the store; other types change nothing more. */
    private static void store(String entity, String opType, DynamicObject[] data) {
        if (data.length == 0) {
            return;
        }
        String status = null;
        switch (opType) {
            case "save":
                SaveServiceHelper.save(data);
                return;
            case "submit":
                status = "B";
                break;
            case "audit":
                status = "C";
                break;
            case "unsubmit":
            case "unaudit":
                status = "A";
                break;
            case "delete":
                List<Object> ids = new ArrayList<>();
                for (DynamicObject bill : data) {
                    ids.add(bill.getPkValue());
                }
                DeleteServiceHelper.delete(entity, new QFilter("id", "in", ids).toArray());
                return;
            default:
                return;
        }
        for (DynamicObject bill : data) {
            bill.set("status", status);
        }
        SaveServiceHelper.save(data);
    }

    private static boolean hasError(List<OperateErrorInfo> infos) {
        for (OperateErrorInfo info : infos) {
            if (info.getLevel() != ErrorLevel.Warning) {
                return true;
            }
        }
        return false;
    }

    private static List<String> names(List<String> names) {
        return names == null ? new ArrayList<String>() : names;
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
