/*
 * Tests a validator on purchase receipt operations. On unaudit and audit it refuses bills whose
 * feedback log is still waiting or processing, and a failed log ends with status U and no message.
 * On unaudit it also refuses bills whose inspection result pushed inventory inspection bills. Each
 * test reloads the fixture, and log3 reads back the third stored log to see whether the operation
 * changed it.
 */
package kd.qmc.qcbd.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.HostStore;
import kd.qmc.qcbd.HostFixture;

class TriggerInspResultValidatorTest {
    static final String BUSY = "检验结果处理中，请继续等待或手动处理。";

    static void load() {
        String v = "{'validators':['kd.qmc.qcbd.opplugin.validator.TriggerInspResultValidator']";
        // Logs: bill 1 W, bill 2 P, bill 3 F with a message, bill 4 U; the W log for id 5 belongs
        // to another entity. Result 71 (bill 5, inventory-inspection source) has pushes INV-1 and
        // INV-2. Result 72 (bill 4, purchase in-bill source) has push INV-9.
        HostFixture.load("{'metadata':{'im_purreceivebill':{'appId':'im','operations':{'unaudit':" + v + "},'audit':" + v
            + "},'inspresaudit':" + v + ",'type':'audit'}}},'im_invinspectbill':{'name':'库存检验单'}},'data':{"
            + "'qcbd_inspres_poclog':[{'entity':'im_purreceivebill','billid':1,'feedback_status':'W'},"
            + "{'entity':'im_purreceivebill','billid':2,'feedback_status':'P'},"
            + "{'entity':'im_purreceivebill','billid':3,'feedback_status':'F','feedback_msg':'boom'},"
            + "{'entity':'im_purreceivebill','billid':4,'feedback_status':'U'},{'entity':'im_otherbill','billid':5,'feedback_status':'W'}],"
            + "'qcbd_inspresult':[{'id':71,'ass_entitynumber':'im_purreceivebill','ass_billid':'5','splitbatchentity':[{'m_srcentitynumber':'im_invinspectbill'}]},"
            + "{'id':72,'ass_entitynumber':'im_purreceivebill','ass_billid':'4','splitbatchentity':[{'m_srcentitynumber':'im_purinbill'}]}],"
            + "'qcbd_unionpushrecord':[{'relationentity':'qcbd_inspresult','relationid':71,'entitytype':'im_invinspectbill','billno':'INV-1'},"
            + "{'relationentity':'qcbd_inspresult','relationid':71,'entitytype':'im_invinspectbill','billno':'INV-2'},"
            + "{'relationentity':'qcbd_inspresult','relationid':72,'entitytype':'im_invinspectbill','billno':'INV-9'}]}}");
    }

    static Map<Object, String> run(String key) {
        // Five bills with ids 1 to 5 and status C, rebuilt on each run so that only the operation
        // key varies.
        DynamicObject[] bills = new DynamicObject[5];
        for (int i = 0; i < 5; i++) {
            bills[i] = HostFixture.obj("im_purreceivebill", "{'id':" + (i + 1) + ",'status':'C'}");
        }
        OperationResult r = HostFixture.run(key, "im_purreceivebill", bills);
        Map<Object, String> m = new TreeMap<>();
        for (OperateErrorInfo i : r.getAllErrorOrValidateInfo()) {
            // Keyed by pk in a TreeMap, so the expected string lists bills in id order.
            m.put(i.getPkValue(), i.getLevel() + " " + i.getMessage());
        }
        return m;
    }

    static String log3() {
        // Index 2 is the third stored log, the one for bill 3, which starts as F with a message.
        DynamicObject log = HostStore.list("qcbd_inspres_poclog").get(2);
        return log.getString("feedback_status") + log.getString("feedback_msg");
    }

    @Test
    void unauditBlockedByProcessingLogsAndUnionPushedInvInspectBills() {
        load();
        Map<Object, String> m = run("unaudit");
        // Bills 1 and 2 are still processing. Bill 5's log belongs to another entity, but result
        // 71 lists INV-1 and INV-2, joined by a comma. Bill 4's result comes from a purchase
        // in-bill, so INV-9 is not counted.
        assertEquals("{1=Error " + BUSY + ", 2=Error " + BUSY + ", 5=Error 已生成库存检验单“INV-1,INV-2”，无法进行反审核操作。}", m.toString());
        // Bill 3's failed log is not refused; it ends as U with no message left.
        assertEquals("U", log3());
    }

    @Test
    void auditSkipsUnionPushAndUnlistedOperationSkipsLogs() {
        load();
        // The inspection-result audit reports nothing and leaves log 3 as F with its message.
        assertEquals("{}", run("inspresaudit").toString());
        assertEquals("Fboom", log3());
        // Audit refuses only the processing bills 1 and 2, not bill 5, and resets log 3 to U.
        assertEquals(Arrays.asList(1L, 2L), Arrays.asList(run("audit").keySet().toArray()));
        assertEquals("U", log3());
    }
}
