/*
 * Tests the submit checks on incoming inspection rows: a quality judgement is required, qualified
 * plus unqualified must equal the quantity, and base quantities must be non-zero when their
 * counterparts are. These give errors. Sample counts that do not add up and unfinished joint
 * inspection items give warnings. The test shows that errors keep a bill out of the store,
 * warnings do not, and save runs none of these checks.
 */
package kd.qmc.qcbd.opplugin.validator;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.HostStore;
import kd.qmc.qcbd.HostFixture;

class IncInspectionBillValidatorTest {
    private static final String E = "qcbd_incinspectbill";

    @Test
    void submitChecksJudgementQuantitiesSamplesJointItemsAndBaseQuantities() {
        String op = "{'plugins':['kd.qmc.qcbd.opplugin.IncInspectionMatSaveOp']}";
        HostFixture.load("{'metadata':{'" + E + "':{'operations':{'save':" + op + ",'submit':" + op + "}}}}");
        // Row 1: 15+5=20 and the sample 4+1=5, but unqualified 5 has no base unqualified quantity.
        // Row 2 has no judgement, 5 does not equal 10, and qualified 5 has no base qualified
        // quantity.
        String g1 = "{'billno':'G1','org':{'id':100},'matintoentity':[{'seq':1,'materialqty':20,'samplingresult':'A',"
                + "'qualiqty':15,'unqualiqty':5,'basequaliqty':15,'rinsqty':5,'sampqualqty':4,"
                + "'samunqualqty':1},{'seq':2,'materialqty':10,'samplingresult':'','qualiqty':5}]}";
        // Shared joint item whose joint status is N, the case the warning expects.
        String it = "{'isjoininspect':true,'joininspectstatus':'N'}";
        // G2 row 1 samples 3 but counts only 2, which gives a warning. Its items 2 and 5 are joint
        // with status N and are warned. Item 3 is joint with a blank status and item 4 is not
        // joint; neither is warned. Row 2 matches unqualified 10 with base 10.
        DynamicObject[] bills = {HostFixture.obj(E, g1), HostFixture.obj(E, "{'billno':'G2','org':{'id':100},"
                + "'matintoentity':[{'seq':1,'materialqty':10,'samplingresult':'A','qualiqty':10,'basequaliqty':10,"
                + "'rinsqty':3,'sampqualqty':2,'inspsubentity':[{'isjoininspect':true,'joininspectstatus':'Y'}," + it
                + ",{'isjoininspect':true,'joininspectstatus':''},{'isjoininspect':false,'joininspectstatus':'N'}," + it
                + "]},{'seq':2,'materialqty':10,'samplingresult':'B','unqualiqty':10,'baseunqlyqty':10}]}")};
        OperationResult r = HostFixture.run("submit", E, bills);
        List<String> msgs = new ArrayList<>();
        for (OperateErrorInfo i : r.getAllErrorOrValidateInfo()) {
            msgs.add(i.getDataEntityIndex() + " " + i.getLevel() + " " + i.getMessage());
        }
        assertEquals(Arrays.asList("0 Error 物料信息第2行：请填写质量判定。", "0 Error 物料信息第2行：合格数+不合格数不等于检验数量。",
                "0 Error 物料信息第2行：合格数不为0时，基本合格数不能为0。", "0 Error 物料信息第1行：不合格数不为0时，基本不合格数不能为0。",
                "1 Warning 物料信息第1行：样本合格数+样本不合格数不等于样本数量，是否提交？",
                "1 Warning 物料信息第1行检验信息第2行：联合检验状态为未完成，请确认是否提交？",
                "1 Warning 物料信息第1行检验信息第5行：联合检验状态为未完成，请确认是否提交？"), msgs);
        // G1 had errors and was not stored; G2 had only warnings and was stored with status B.
        assertEquals(1, HostStore.list(E).size());
        assertEquals("G2", HostStore.list(E).get(0).getString("billno"));
        assertEquals("B", HostStore.list(E).get(0).getString("status"));
        // Saving the same G1 succeeds, so these checks are tied to submit.
        assertTrue(HostFixture.run("save", E, new DynamicObject[] {HostFixture.obj(E, g1)}).isSuccess());
    }
}
