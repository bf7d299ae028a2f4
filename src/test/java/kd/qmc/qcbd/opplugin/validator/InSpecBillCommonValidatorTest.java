/*
 * Tests that unaudit of purchase receipt bills is refused with a fatal message when link rows show
 * downstream bills. Five stored link rows and an optional system property decide which bills count
 * as having downstream bills. The trigger_inspresult_excute option can drop inspection results
 * from the targets that count.
 */
package kd.qmc.qcbd.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.qmc.qcbd.HostFixture;

class InSpecBillCommonValidatorTest {
    /**
     * load clears this property before each fixture load, so a value set by an earlier load cannot
     * leak into the next run.
     */
    static final String PROP = "qmc.ignoreTargetEntitys.im_purreceivebill";

    static void load(String props) {
        System.clearProperty(PROP);
        // Bill 1 links to a purchase in-bill, bill 2 to a transfer bill, bill 3 to an inspection
        // result, and bill 4 to both a transfer bill and a purchase in-bill. The last row's source
        // is another entity, so bill 5 is never refused.
        HostFixture.load("{'properties':{" + props + "},'metadata':{'im_purreceivebill':{'appId':'im','operations':{'unaudit':{"
            + "'validators':['kd.qmc.qcbd.opplugin.validator.InSpecBillCommonValidator']}}}},'data':{'botp_link':["
            + "{'srcentity':'im_purreceivebill','srcbillid':1,'targetentity':'im_purinbill','targetbillid':91},"
            + "{'srcentity':'im_purreceivebill','srcbillid':2,'targetentity':'im_transbill','targetbillid':92},"
            + "{'srcentity':'im_purreceivebill','srcbillid':3,'targetentity':'qcbd_inspresult','targetbillid':93},"
            + "{'srcentity':'im_purreceivebill','srcbillid':4,'targetentity':'im_transbill','targetbillid':94},"
            + "{'srcentity':'im_purreceivebill','srcbillid':4,'targetentity':'im_purinbill','targetbillid':95},"
            + "{'srcentity':'im_otherbill','srcbillid':5,'targetentity':'im_purinbill','targetbillid':96}]}}");
    }

    /** The refused pks, each checked to be a fatal "downstream bills exist" message. */
    static List<Object> refused(String... option) {
        // Builds the same five bills, ids 1 to 5 with status C, on every call, so that only the
        // options and properties vary.
        DynamicObject[] bills = new DynamicObject[5];
        for (int i = 0; i < 5; i++) {
            bills[i] = HostFixture.obj("im_purreceivebill", "{'id':" + (i + 1) + ",'status':'C'}");
        }
        OperationResult r = HostFixture.run("unaudit", "im_purreceivebill", bills, option);
        List<Object> pks = new ArrayList<>();
        for (OperateErrorInfo i : r.getAllErrorOrValidateInfo()) {
            // Any message other than this fatal one fails the test inside the helper, so the
            // returned list is only pks.
            assertEquals("FatalError 下游单据存在，无法反审核。", i.getLevel() + " " + i.getMessage());
            pks.add(i.getPkValue());
        }
        return pks;
    }

    @Test
    void unauditRefusedForBillsWithDownstreamBills() {
        load("");
        // With no property set, every bill that has a link row is refused.
        assertEquals("[1, 2, 3, 4]", refused().toString());
    }

    @Test
    void ignoresPropertyTargetsAndResultEntityWhenTriggeredByResults() {
        try {
            load("'" + PROP + "':'im_transbill'");
            // With transfer bills ignored, bill 2 passes, but bill 4 is still refused through its
            // purchase in-bill.
            assertEquals("[1, 3, 4]", refused().toString());
            assertEquals("[1, 3, 4]", refused("trigger_inspresult_excute", "TRUE").toString());
            // Only the lowercase "true" drops inspection-result targets, so bill 3 passes; "TRUE"
            // does not.
            assertEquals("[1, 4]", refused("trigger_inspresult_excute", "true").toString());
        } finally {
            // Clears the property even after a failed assertion, so other tests start without it.
            System.clearProperty(PROP);
        }
    }
}
