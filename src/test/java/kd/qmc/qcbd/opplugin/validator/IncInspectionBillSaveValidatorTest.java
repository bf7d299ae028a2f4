/*
 * Tests the row check on incoming inspection bills that a material inspection configuration must
 * be usable before save or submit. Four stored configurations differ in status, enable flag and
 * creating org. bill builds rows with or without a source bill number, and messages keeps only
 * this check's row messages. The test shows that rows without a source bill, and bills marked as
 * read from the database, are not checked.
 */
package kd.qmc.qcbd.opplugin.validator;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.qmc.qcbd.HostFixture;

class IncInspectionBillSaveValidatorTest {
    private static final String E = "qcbd_incinspectbill";

    /** Rows "seq:cfg" or "seq:cfg:-" (no source bill). */
    private static DynamicObject bill(String org, String... rows) {
        // Every bill is numbered X and differs only by org and rows, so only the row check tells
        // them apart.
        StringBuilder b = new StringBuilder("{'billno':'X','org':{'id':" + org + "},'matintoentity':[");
        for (String r : rows) {
            // p[0] is the row sequence and p[1] the configuration id; a third part marks a row
            // with no source bill.
            String[] p = r.split(":");
            b.append("{'seq':").append(p[0]).append(",'materialcfg':{'id':").append(p[1]).append(",'masterid':{'id':1}}")
                    .append(p.length > 2 ? "" : ",'sourcebillno':'PR-1'").append("},");
        }
        return HostFixture.obj(E, b.append("]}").toString());
    }

    private static List<String> messages(String key, DynamicObject... bills) {
        List<String> msgs = new ArrayList<>();
        for (OperateErrorInfo i : HostFixture.run(key, E, bills).getAllErrorOrValidateInfo()) {
            // Drops messages from other validators on the same operation, so that only this
            // check's row messages are compared.
            if (i.getMessage().startsWith("检验物料信息")) {
                msgs.add(i.getDataEntityIndex() + " " + i.getMessage());
            }
        }
        return msgs;
    }

    @Test
    void eachNewDrawnBillIsCheckedOnItsOwn() {
        String op = "{'plugins':['kd.qmc.qcbd.opplugin.IncInspectionMatSaveOp']}";
        HostFixture.load("{'metadata':{'" + E + "':{'operations':{'save':" + op + ",'submit':" + op + "}}},"
                + "'data':{'qcbd_matinspcfg':[{'id':401,'status':'C','enable':true,'createorg':{'id':100}},"
                + "{'id':402,'status':'A','enable':true,'createorg':{'id':100}},{'id':403,'status':'C','enable':false,"
                + "'createorg':{'id':100}},{'id':404,'status':'C','enable':true,'createorg':{'id':200}}]}}");
        DynamicObject fromDb = bill("100", "1:402");
        // Same usable-looking row as a new bill would have, but flagged as loaded from the
        // database; the expected list shows no message for it.
        fromDb.getDataEntityState().setFromDatabase(true);
        String msg = " 检验物料信息第%s行：物料质检信息不可用，不允许保存。";
        // Configuration 401 (status C, enabled, org 100) is the only usable one for org 100, so
        // bill 0 passes. Bill 1 flags row 1 (403 disabled), row 3 (404 of org 200), row 4 (405 not
        // stored) and row 5 (402 status A). Bill 2 passes because 404 belongs to its org 200. Bill
        // 3 passes because its 402 row has no source bill.
        assertEquals(Arrays.asList(String.format(1 + msg, 1), String.format(1 + msg, 3), String.format(1 + msg, 4),
                String.format(1 + msg, 5)), messages("save", bill("100", "1:401:-", "2:401"),
                bill("100", "1:403", "2:401", "3:404", "4:405", "5:402"), bill("200", "1:404"),
                bill("100", "1:402:-"), fromDb));
        // Submit runs the same check with submit wording: row 2 carries a source bill and uses
        // 402, so only row 2 is flagged.
        assertEquals(Arrays.asList("0 检验物料信息第2行：物料质检信息不可用，不允许提交。"),
                messages("submit", bill("100", "1:401:-", "2:402")));
    }
}
