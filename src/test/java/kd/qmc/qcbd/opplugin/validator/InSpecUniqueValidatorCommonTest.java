/*
 * Tests, through the save plugin of the incoming inspection bill, that save requires an org and
 * refuses a bill number that an existing bill already uses under the same org. Two bills are
 * stored up front, and a batch of five mixed cases is saved. The test then counts stored rows to
 * see which bills were written, and shows that audit stores a duplicate that save would refuse.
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

class InSpecUniqueValidatorCommonTest {
    private static final String E = "qcbd_incinspectbill";

    @Test
    void billNumberIsUniquePerOrgAndOrgIsRequired() {
        String op = "{'plugins':['kd.qmc.qcbd.opplugin.IncInspectionMatSaveOp']}";
        // Bill 0 has no org. Bill 1 is stored bill 9001 itself. Bill 2 repeats N1 under org 100.
        // Bill 3 uses N1 under org 200, which is new. Bill 4 repeats stored N2 under org 200.
        String[] json = {"'billno':'N3'", "'id':9001,'billno':'N1','org':{'id':100}", "'billno':'N1','org':{'id':100}",
            "'billno':'N1','org':{'id':200}", "'billno':'N2','org':{'id':200}"};
        HostFixture.load("{'metadata':{'" + E + "':{'operations':{'save':" + op + ",'audit':" + op + "}}},'data':{'"
                + E + "':[{'id':9001,'billno':'N1','org':{'id':100}},{'id':9002,'billno':'N2','org':{'id':200}}]}}");
        DynamicObject[] bills = new DynamicObject[json.length];
        for (int i = 0; i < json.length; i++) {
            // An empty material entry on each bill gives the row checks nothing to report.
            bills[i] = HostFixture.obj(E, "{" + json[i] + ",'matintoentity':[]}");
        }
        OperationResult r = HostFixture.run("save", E, bills);
        List<String> msgs = new ArrayList<>();
        for (OperateErrorInfo i : r.getAllErrorOrValidateInfo()) {
            msgs.add(i.getDataEntityIndex() + " " + i.getMessage());
        }
        assertEquals(Arrays.asList("0 请填写质检组织。", "2 单据编号和质检组织已存在，请修改其中一项。",
                "4 单据编号和质检组织已存在，请修改其中一项。"), msgs);
        // The two stored bills plus bill 3 make three; bill 1 carries id 9001, so it adds no new
        // row.
        assertEquals(3, HostStore.list(E).size());
        DynamicObject dup = HostFixture.obj(E, "{'billno':'N1','org':{'id':100},'matintoentity':[]}");
        // Audit accepts the same pair that save refused at index 2 and stores it, which gives four
        // rows.
        assertTrue(HostFixture.run("audit", E, new DynamicObject[] {dup}).isSuccess());
        assertEquals(4, HostStore.list(E).size());
    }
}
