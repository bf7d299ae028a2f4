/*
 * Tests the warning the standard-repair validator gives on the execute-repair operation. The text
 * depends on the repair method: N warns that old data will be disabled, while Y or no value warns
 * that it will be overwritten. All three bills still succeed, and save, which uses the same
 * validator, reports nothing.
 */
package kd.qmc.qcbd.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.qmc.qcbd.HostFixture;

class InspecStandardRepairValidatorTest {

    @Test
    void excuterepairWarnsByRepairMethodAndStillRuns() {
        // Left open so that each operation appends its own type and closing brace.
        String v = "{validators:['kd.qmc.qcbd.opplugin.validator.InspecStandardRepairValidator'],type:";
        HostFixture.load("{metadata:{qcbd_stdrepair:{operations:{excuterepair:" + v + "'donothing'},save:" + v + "'save'}}}}}");
        DynamicObject[] b = Arrays.stream(new String[] {"{repairmethod:'N'}", "{repairmethod:'Y'}", "{}"})
            .map(j -> HostFixture.obj("qcbd_stdrepair", j)).toArray(DynamicObject[]::new);
        OperationResult r = HostFixture.run("excuterepair", "qcbd_stdrepair", b);
        assertEquals(Arrays.asList("0 Warning 数据修复即将开始，旧数据将被禁用。", "1 Warning 数据修复即将开始，旧数据将被覆盖。",
            "2 Warning 数据修复即将开始，旧数据将被覆盖。"), r.getAllErrorOrValidateInfo().stream()
                .map(i -> i.getDataEntityIndex() + " " + i.getLevel() + " " + i.getMessage()).collect(Collectors.toList()));
        // The warnings do not stop the operation: all three bills succeed.
        assertEquals(3, r.getSuccessPkIds().size());
        // The same validator is registered on save but reports nothing there, so its warning
        // belongs to execute-repair only.
        assertEquals(0, HostFixture.run("save", "qcbd_stdrepair", b).getAllErrorOrValidateInfo().size());
    }
}
