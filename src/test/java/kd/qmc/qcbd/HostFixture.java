package kd.qmc.qcbd;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.ScenarioRunner;
import kd.bos.servicehelper.HostStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Fills the host stand-in from scenario JSON (single quotes allowed) and runs operations as the host does.
 */
public final class HostFixture {

    private HostFixture() {
    }

    /** Clears the store and loads a scenario's properties, metadata and data. */
    public static void load(String scenario) {
        // The store is cleared first so data from an earlier scenario does not leak into this one.
        HostStore.clear();
        // OrderedField keeps the JSON key order, so entries and rows load in the order they were
        // written.
        ScenarioRunner.loadScenario(JSON.parseObject(scenario, Feature.OrderedField));
    }

    /** A new object of the entity built from JSON. */
    public static DynamicObject obj(String entity, String json) {
        return ScenarioRunner.toObject(entity, JSON.parseObject(json, Feature.OrderedField));
    }

    /** Runs an operation with option variables given as name, value pairs. */
    public static OperationResult run(String key, String entity, DynamicObject[] bills, String... vars) {
        OperateOption option = OperateOption.create();
        // A trailing name with no value is ignored.
        for (int i = 0; i + 1 < vars.length; i += 2) {
            option.setVariableValue(vars[i], vars[i + 1]);
        }
        return OperationServiceHelper.executeOperate(key, entity, bills, option);
    }
}
