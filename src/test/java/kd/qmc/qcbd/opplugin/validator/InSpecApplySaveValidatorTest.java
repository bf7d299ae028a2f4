/*
 * Tests the save and submit checks on the inspection application bill. Before each test, load
 * gives the fixture host the operation metadata, one stored bill (AP-1 of org 100), org relations,
 * frozen orgs, a material's extra unit and one operator group. Each test runs an operation on a
 * batch of bills and compares the reported "index level message" lines, in order, along with the
 * success ids. The third test also flips the static answer of an extension class that the host
 * finds through the service loader.
 */
package kd.qmc.qcbd.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.qmc.qcbd.HostFixture;
import kd.qmc.qcbd.business.custom.ext.IWithoutJoinItemTipsClean;

public class InSpecApplySaveValidatorTest {
    static final String E = "qcbd_inspecapply";

    /** Found through META-INF/services. */
    public static class NoTips implements IWithoutJoinItemTipsClean {
        /**
         * Static and shared by every test, and read through getIsNeedTips. A test that changes it
         * must set it back to true, as the finally block does, or later tests see the changed
         * answer.
         */
        static Boolean answer = true;

        public Boolean getIsNeedTips() {
            return answer;
        }
    }

    @BeforeEach
    void load() {
        // Only the start of an operation body: the object is left open so that each operation can
        // append its own type and closing brace.
        String v = "{validators:['kd.qmc.qcbd.opplugin.validator.InSpecApplySaveValidator']";
        // Org 100 relates to 200, 700 and 710, and org 200 relates to 720 and 740. Only 710 and
        // 740 are frozen. Material 300 has extra unit 41, and the operator group of org 200 holds
        // only operator 800.
        HostFixture.load("{metadata:{qcbd_inspecapply:{operations:{save:" + v + ",type:'save'},submit:" + v
            + ",type:'submit'}}}},data:{qcbd_inspecapply:[{id:1,billno:'AP-1',org:{id:100}}],bos_org_relation:["
            + "{fromorg:100,toorg:200,toviewtype:'06'},{fromorg:100,toorg:700,toviewtype:'02'},{fromorg:100,toorg:710,"
            + "toviewtype:'02'},{fromorg:200,toorg:720,toviewtype:'02'},{fromorg:200,toorg:740,toviewtype:'02'}],"
            + "bos_org_structure:[{org:710,isfreeze:true},{org:740,isfreeze:true},{org:700,isfreeze:false}],"
            + "bd_multimeasureunit:[{materialid:300,measureunitid:{id:41}}],"
            + "bd_operatorgroup:[{createorg:200,grouptype:'QC',entryentity:[{operator:800}]}]}}");
    }

    static DynamicObject[] bills(String... json) {
        return Arrays.stream(json).map(j -> HostFixture.obj(E, j)).toArray(DynamicObject[]::new);
    }

    /**
     * Joins each message as "data index, level, text" so that one list equality checks position,
     * severity and wording together.
     */
    static List<String> msgs(OperationResult r) {
        return r.getAllErrorOrValidateInfo().stream()
            .map(i -> i.getDataEntityIndex() + " " + i.getLevel() + " " + i.getMessage()).collect(Collectors.toList());
    }

    @Test
    void saveRefusesTakenBillNoAndMissingOrg() {
        // Bill 0 repeats number AP-1 under org 100 without an id, so it clashes with the stored
        // bill. Bill 1 has no org. Bill 2 is the stored bill itself (id 1), so it is no clash.
        // Bill 3 reuses the number under org 101, so it is allowed. That leaves two successes.
        OperationResult r = HostFixture.run("save", E, bills("{billno:'AP-1',org:{id:100}}", "{billno:'AP-2'}",
            "{id:1,billno:'AP-1',org:{id:100},inspecorg:{id:300}}", "{billno:'AP-1',org:{id:101}}"));
        assertEquals(Arrays.asList("0 Error 单据编号和申请组织已存在，请修改其中一项。", "1 Error 申请组织不能为空。"), msgs(r));
        assertEquals(2, r.getSuccessPkIds().size());
    }

    @Test
    void interfaceDataChecksOrgsDepartmentsUnitsAndInspector() {
        // Prefix for material 300 with base unit 40; the caller closes the entry's unit id.
        String m = "materielid:{id:300,baseunit:{id:40}},unit:{id:";
        DynamicObject[] b = bills("{billno:'A',org:{id:100},inspecorg:{id:300},qualityorg:{id:710}}",
            "{billno:'B',org:{id:100},inspecorg:{id:200},qualityorg:{id:720},materialentry:[{" + m
                + "42},inspedeptid:{id:730},inspectorid:{id:801}},{" + m + "41},inspedeptid:{id:740},inspectorid:{id:800}},{"
                + m + "40}}]}",
            "{billno:'C',org:{id:100},inspecorg:{id:200},qualityorg:{id:700},materialentry:[{" + m
                + "40},inspedeptid:{id:720},inspectorid:{id:800}}]}");
        // The importtype option set to new turns these interface checks on. Bill A uses inspection
        // org 300, which has no relation from org 100, and frozen quality org 710. Bill B has unit
        // 42 (neither base unit 40 nor listed unit 41), unrelated departments, inspector 801
        // outside the group and frozen department 740. Bill C uses related, unfrozen orgs, the
        // base unit and inspector 800, so only C succeeds.
        OperationResult r = HostFixture.run("save", E, b, "importtype", "new");
        assertEquals(Arrays.asList("0 Error 申请组织无法指定此质检组织。", "0 Error 申请部门不可用。",
            "1 Error 申请部门不是申请组织所委托的行政组织。", "1 Error 物料信息第1行：物料无法选择该单位。",
            "1 Error 质检部门不是质检组织所委托的行政组织。", "1 Error 质检员不在质检业务组内。", "1 Error 质检部门不可用。"), msgs(r));
        assertEquals(Arrays.asList(b[2].getPkValue()), r.getSuccessPkIds());
        // The fromapi option turns on the same checks, so the unrelated inspection org 300 is
        // refused again.
        r = HostFixture.run("save", E, bills("{billno:'D',org:{id:100},inspecorg:{id:300}}"), "fromapi", "true");
        assertEquals(Arrays.asList("0 Error 申请组织无法指定此质检组织。"), msgs(r));
    }

    @Test
    void submitWarnsOfJointInspectionWithoutJointItemUnlessExtensionSaysNo() {
        // Only bill A has joint inspection switched on with no joint item. Bill B has one item
        // marked joint, and bill C has the flag off, so only index 0 is warned.
        DynamicObject[] b = bills("{billno:'A',org:{id:100},joininspectflag:true}", "{billno:'B',org:{id:100},joininspectflag:true,"
            + "materialentry:[{subprojentry:[{isjoininspect:false},{isjoininspect:true}]}]}", "{billno:'C',org:{id:100}}");
        DynamicObject[] a = {b[0]};
        assertEquals(Arrays.asList("0 Warning 联合检验已启用，但未设置联合检验项，是否继续？"), msgs(HostFixture.run("submit", E, b)));
        // The warning did not stop submission: bill A still reached status B.
        assertEquals("B", b[0].getString("status"));
        // Save of the same bill reports nothing, so this warning comes only from submit.
        assertEquals(Arrays.asList(), msgs(HostFixture.run("save", E, a)));
        // When the extension answers false, the warning is suppressed; finally restores true even
        // if the assertion fails.
        NoTips.answer = false;
        try {
            assertEquals(Arrays.asList(), msgs(HostFixture.run("submit", E, a)));
        } finally {
            NoTips.answer = true;
        }
    }
}
