/*
 * Tests the check on inspection sub-entries that, for an item whose match flag is "[ ]", the lower
 * limit may not exceed the upper limit. It saves two incoming inspection bills through the save
 * plugin and keeps only messages about the upper limit. A bill with such an error is not stored.
 */
package kd.qmc.qcbd.opplugin.validator.projentry;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.servicehelper.HostStore;
import kd.qmc.qcbd.HostFixture;

class InspectProjEntryValidatorTest {
    private static final String E = "qcbd_incinspectbill";

    /**
     * Builds an item from a match-flag number and a lower and upper value; the values go in
     * unquoted, as numbers.
     */
    private static String item(String flag, String down, String top) {
        return "{'matchflag':{'number':'" + flag + "'},'downvalue':" + down + ",'topvalue':" + top + "}";
    }

    @Test
    void rangeItemWithLowerAboveUpperLimitIsAnError() {
        String op = "{'plugins':['kd.qmc.qcbd.opplugin.IncInspectionMatSaveOp']}";
        HostFixture.load("{'metadata':{'" + E + "':{'operations':{'save':" + op + "}}}}");
        // H1 row 1 has "[ ]" 1..9, which is fine. H1 row 2 has "( ]" 5..5, "<" with 10 over 1, and
        // "[ ]" 10 over 9. Only the last is reported, as row 2 item 3. H2 has only a valid item.
        DynamicObject[] bills = {HostFixture.obj(E, "{'billno':'H1','org':{'id':100},'matintoentity':[{'seq':1,"
                + "'inspsubentity':[" + item("[ ]", "1", "9") + "]},{'seq':2,'inspsubentity':[" + item("( ]", "5", "5")
                + "," + item("<", "10", "1") + "," + item("[ ]", "10", "9") + "]}]}"),
            HostFixture.obj(E, "{'billno':'H2','org':{'id':100},'matintoentity':[{'seq':1,'inspsubentity':["
                + item("[ ]", "1", "9") + "]}]}")};
        List<String> msgs = new ArrayList<>();
        for (OperateErrorInfo i : HostFixture.run("save", E, bills).getAllErrorOrValidateInfo()) {
            // Keeps only messages that mention the upper limit, so messages from other checks are
            // dropped.
            if (i.getMessage().contains("上限值")) {
                msgs.add(i.getDataEntityIndex() + " " + i.getMessage());
            }
        }
        assertEquals(Arrays.asList("0 物料信息第2行检验信息第3行：下限值不能大于上限值。"), msgs);
        // H1 was refused, so H2 is the first bill in the store.
        assertEquals("H2", HostStore.list(E).get(0).getString("billno"));
    }
}
