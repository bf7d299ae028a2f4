/*
 * Drives InspResultSendInfoEvt with JSON events whose elements each name an operation, a flag and
 * source bill ids. The fixture is loaded with operation metadata plus records for receipt bills,
 * inspection results, feedback logs, plug-in settings and inspection objects. After each event the
 * tests read back result and bill statuses, log states and messages, the calls recorded by the
 * Hook plug-in, and the send-info requests collected in WorkflowServiceImpl.SENT, which sent()
 * condenses into one line each. fire keeps the last event in a static field so that assertAnswered
 * can compare the answer with its id.
 */
package kd.qmc.qcbd.opplugin.evtservice;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.jupiter.api.Test;

import kd.bos.bec.model.JsonEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.HostStore;
import kd.bos.workflow.service.impl.WorkflowServiceImpl;
import kd.qmc.qcbd.HostFixture;
import kd.qmc.qcbd.business.commonmodel.plugin.AbstractInspResultOperationServicePlugIn;
import kd.qmc.qcbd.business.commonmodel.plugin.args.*;

class InspResultSendInfoEvtTest {
    static final String FB = "'kd.qmc.qcbd.opplugin.validator.InspResultFeedBackValidator'";
    /**
     * Declares the operations of both entities, with InspResultFeedBackValidator on the result's
     * audit and delete. The string ends inside an open data object, so every load appends entity
     * lists and closes with ]}}.
     */
    static final String META = "{'metadata':{'im_purreceivebill':{'appId':'im','operations':{'inspresaudit':{'type':'audit'},"
        + "'inspresunaudit':{'type':'unaudit'}}},'qcbd_inspresult':{'appId':'im','operations':{'audit':{'type':'audit',"
        + "'validators':[" + FB + "]},'delete':{'type':'delete','validators':[" + FB + "]}}}},'data':{";
    /**
     * Base id added to the small bill numbers used below, so bill 1 is stored as B + 1.
     */
    static final long B = 1000000000100L;

    /** Records its hooks; the plug-in configured in qcbd_plugin_cfg. */
    public static class Hook extends AbstractInspResultOperationServicePlugIn {
        /**
         * Static and shared across tests, so the test that checks it clears it first.
         */
        static final List<String> CALLS = new ArrayList<>();

        @Override
        public void beginOperationTransaction(BeginInspResOperationTransactionArgs e) {
            // One line per begin: operation key, entity name, and the trigger bill ids and object
            // number taken from the operation meta.
            CALLS.add(e.getOperationKey() + " " + billEntityType.getName() + " " + operateMeta.get("trigger_billids") + " "
                + operateMeta.get("trigger_inspobjnumber"));
        }

        @Override
        public void endOperationTransaction(EndInspResOperationTransactionArgs e) {
            CALLS.add("end");
        }

        @Override
        public void afterExecuteOperationTransaction(AfterInspResOperationArgs e) {
            CALLS.add("after");
        }
    }

    public static class Cancel extends AbstractInspResultOperationServicePlugIn {
        @Override
        public void beginOperationTransaction(BeginInspResOperationTransactionArgs e) {
            // Cancelling in begin is expected to fail the whole event with the plug-in error
            // message checked in the failure test.
            e.setCancelOperation(true);
        }
    }

    /**
     * Builds an inspection result in status B tied to bill B + bill with the given result flag;
     * more is appended raw, so it must start with a comma.
     */
    static String res(int id, int bill, String flag, String more) {
        return "{'id':" + id + ",'billno':'RES-" + id + "','status':'B','ass_entitynumber':'im_purreceivebill','ass_billid':'"
            + (B + bill) + "','ass_resflag':'" + flag + "'" + more + "}";
    }

    static String bills(String status, int... ids) {
        StringBuilder s = new StringBuilder("'im_purreceivebill':[");
        for (int id : ids) {
            s.append("{'id':").append(B + id).append(",'status':'").append(status).append("'},");
        }
        return s + "],";
    }

    /**
     * Feedback log for bill B + bill whose processing started secondsAgo seconds before now. The
     * audit test uses a 400-second and a 10-second P log, and only the recent one holds its bill.
     */
    static String log(int bill, String status, int secondsAgo) {
        return "{'billid':" + (B + bill) + ",'feedback_status':'" + status + "','processstartdate':'"
            + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - secondsAgo * 1000L)) + "'}";
    }

    /**
     * Builds one event element: the ids become srcBillIDs and flag goes to inspresultExcute, which
     * the unaudit test shows decides whether the element runs at all.
     */
    static String el(String op, String flag, int... ids) {
        StringBuilder s = new StringBuilder();
        for (int id : ids) {
            s.append(s.length() > 0 ? "," : "").append(B + id);
        }
        return "{'operate':'" + op + "','metaKey':'im_purreceivebill','dockParam':{'inspresultExcute':'" + flag
            + "','srcBillIDs':[" + s + "],'srcAppID':'im','srcMetaKey':'im_purreceivebill','processor':'qc'}}";
    }

    static JsonEvent event;

    static void assertAnswered(Object answer) {
        assertEquals(event.getEventId(), answer);
    }

    static Object fire(String... elements) {
        event = new JsonEvent();
        // The elements are wrapped in a JSON array and set as the event's source text.
        event.setSource(JSON.parseArray("[" + String.join(",", elements) + "]").toJSONString());
        return new InspResultSendInfoEvt().handleEvent(event);
    }

    static DynamicObject find(String entity, String field, long v) {
        return HostStore.list(entity).stream().filter(o -> o.getLong(field) == v).findFirst().orElse(null);
    }

    /**
     * Returns gone when no record has that id.
     */
    static String status(String entity, long id) {
        DynamicObject o = find(entity, "id", id);
        return o == null ? "gone" : o.getString("status");
    }

    static String logOf(int bill) {
        DynamicObject o = find("qcbd_inspres_poclog", "billid", B + bill);
        return o == null ? "gone" : o.getString("feedback_status");
    }

    /** Each call: operate system/entity/biztype [srcbillno:samplingresult:handmethed...] or its row count. */
    static List<String> sent() {
        List<String> out = new ArrayList<>();
        for (String[] s : WorkflowServiceImpl.SENT) {
            assertEquals("inspresult.opreate_sendinfo", s[0]);
            JSONObject p = JSON.parseObject(s[1]);
            JSONArray rows = p.getJSONArray("srcbills");
            StringBuilder r = new StringBuilder();
            // Rows are listed only for requests under 10 rows; larger ones are reduced to their
            // row count, as the 1000-row test expects.
            for (int i = 0; i < rows.size() && rows.size() < 10; i++) {
                JSONObject row = rows.getJSONObject(i);
                // Source system and biztype must sit on the request, never on its rows.
                assertFalse(row.containsKey("ck_srcsystem") || row.containsKey("biztype"));
                r.append(row.get("srcbillno")).append(':').append(row.get("samplingresult")).append(':').append(row.get("handmethed")).append(' ');
            }
            out.add(p.get("operate") + " " + p.get("ck_srcsystem") + "/" + p.get("ck_srcentitynumber") + "/" + p.get("biztype")
                + " " + (rows.size() < 10 ? r.toString().trim() : rows.size()));
        }
        return out;
    }

    /**
     * Bills 1 to 3 start in B. Bill 1 has a W log and two B-flag results, one (RES-12) with
     * feedback U. Bill 2 has an old P log, a flag-A result 22, and two B-flag results with
     * biztypes 5 and 6 and split rows. Bill 3 has a fresh P log and a flag-A result.
     */
    @Test
    void auditLocksRunsPlugInsAuditsPerBillSendsAndAuditsTriggerBills() {
        Hook.CALLS.clear();
        HostFixture.load(META + bills("B", 1, 2, 3) + "'qcbd_inspres_poclog':[" + log(1, "W", 0) + "," + log(2, "P", 400) + ","
            + log(3, "P", 10) + "],'qcbd_plugin_cfg':[{'entitytype':'im_purreceivebill','status':'C','enable':true,'entryentity':["
            + "{'resopreate':'audit','resenable':true,'resplugin':'" + Hook.class.getName() + "'}]}],'qcbd_inspresult':["
            + res(11, 1, "B", "") + "," + res(12, 1, "B", ",'feedback_status':'U'") + "," + res(22, 2, "A", "") + ","
            + res(31, 3, "A", "") + "," + res(21, 2, "B", ",'ass_biztype':{'id':5},'ck_handmethed':'A1','splitbatchentity':["
            + "{'m_srcsystem':'im','m_srcentitynumber':'im_purinbill','m_srcbillno':'PI-1','m_samplingresult':'B'},"
            + "{'m_srcsystem':'mm','m_srcentitynumber':'im_purinbill','m_srcbillno':'MO-1'},"
            + "{'m_srcsystem':'im','m_srcentitynumber':'im_purinbill','m_srcbillno':'PI-2','m_samplingresult':'C'},"
            + "{'m_srcsystem':'im','m_srcentitynumber':'im_transbill','m_srcbillno':'TR-1'}]") + "," + res(23, 2, "B",
            ",'ass_biztype':{'id':6},'splitbatchentity':[{'m_srcsystem':'im','m_srcentitynumber':'im_purinbill','m_srcbillno':'PI-3'}]")
            + "]}}");

        assertAnswered(fire(el("audit", "true", 1, 2, 3)));

        // The hook runs once, with bills 1 and 2 as triggers; bill 3 is left out because its log
        // holds it.
        assertEquals(Arrays.asList("audit qcbd_inspresult [" + (B + 1) + ", " + (B + 2) + "] qcbd_inspobj", "end", "after"), Hook.CALLS);
        // bill 1: RES-12 refused, RES-11 rolled back, bill marked F and dropped; bill 3 held by its fresh P log
        assertEquals(Arrays.asList("A", "A", "C", "C", "gone", "B"), Arrays.asList(status("qcbd_inspresult", 11),
            status("qcbd_inspresult", 12), status("qcbd_inspresult", 21), status("qcbd_inspresult", 23),
            status("qcbd_inspresult", 22), status("qcbd_inspresult", 31)));
        // Bill 2's log is removed after success, bill 1's becomes F with the message checked next,
        // and bill 3's stays P.
        assertEquals(Arrays.asList("F", "gone", "P"), Arrays.asList(logOf(1), logOf(2), logOf(3)));
        assertEquals("不允许手工处理状态为失效的记录。", find("qcbd_inspres_poclog", "billid", B + 1).getString("feedback_msg"));
        // Only bill 2 is audited.
        assertEquals(Arrays.asList("B", "C", "B"),
            Arrays.asList(status("im_purreceivebill", B + 1), status("im_purreceivebill", B + 2), status("im_purreceivebill", B + 3)));
        // Split rows are grouped per source system, entity and result biztype, one request each.
        // Sampling results B and C are sent as Y and N and handmethed A1 as 1, while result 23,
        // which has no handmethed, sends null.
        assertEquals(Arrays.asList("audit im/im_purinbill/5 PI-1:Y:1 PI-2:N:1", "audit mm/im_purinbill/5 MO-1:null:1",
            "audit im/im_transbill/5 TR-1:null:1", "audit im/im_purinbill/6 PI-3:null:null"), sent());
    }

    /**
     * Covers two cases: a configured class that is not a result plug-in, and Cancel. The disabled
     * Hook entry is skipped, so the enabled entry decides the outcome.
     */
    @Test
    void foreignOrCancellingPlugInFailsEventAndMarksBillsF() {
        String[][] cases = {{InspResultSendInfoEvt.class.getName(), "插件反射异常：" + InspResultSendInfoEvt.class.getName()},
            {Cancel.class.getName(), "检验结果插件执行异常。"}};
        for (String[] c : cases) {
            HostFixture.load(META + bills("B", 1, 2) + "'qcbd_inspres_poclog':[" + log(1, "W", 0) + "," + log(2, "U", 0)
                + "],'qcbd_plugin_cfg':[{'entitytype':'im_purreceivebill','status':'C','enable':true,'entryentity':["
                + "{'resopreate':'audit','resenable':false,'resplugin':'" + Hook.class.getName() + "'},"
                + "{'resopreate':'audit','resenable':true,'resplugin':'" + c[0] + "'}]}],'qcbd_inspresult':[" + res(11, 1, "B", "") + "]}}");

            Object answer = fire(el("audit", "true", 1, 2));

            // The event answers with an exception carrying the plug-in error message.
            assertEquals(c[1], ((Exception) answer).getMessage());
            DynamicObject log = find("qcbd_inspres_poclog", "billid", B + 1);
            assertEquals("F", log.getString("feedback_status"));
            // Bill 1's log turns F and stores the exception text with its stack trace, while bill
            // 2's U log, result 11 and bill 1 stay unchanged and nothing is sent.
            assertTrue(log.getString("feedback_msg").startsWith("kd.bos.exception.KDBizException: " + c[1] + "\n\tat "));
            assertEquals(Arrays.asList("U", "B", "B"), Arrays.asList(logOf(2), status("qcbd_inspresult", 11), status("im_purreceivebill", B + 1)));
            assertEquals(0, WorkflowServiceImpl.SENT.size());
        }
    }

    @Test
    void unauditDeletesResultsUpdatesInspObjectsAndSkipsUnflaggedElements() {
        // Bills 1 to 3 start audited (C), each with an inspection object that has a result.
        HostFixture.load(META + bills("C", 1, 2, 3) + "'qcbd_inspres_poclog':[" + log(1, "W", 0) + "," + log(3, "W", 0)
            + "],'qcbd_inspobj':[{'id':61,'srcbillid':'" + (B + 1) + "','hasresult':true},{'id':62,'srcbillid':'" + (B + 2)
            + "','hasresult':true},{'id':63,'srcbillid':'" + (B + 3) + "','hasresult':true}],'qcbd_inspresult':["
            + res(41, 1, "B", ",'splitbatchentity':[{'m_srcsystem':'im','m_srcentitynumber':'im_purinbill','m_srcbillno':'PI-4'}]")
            + "," + res(51, 2, "B", ",'feedback_status':'U'") + "," + res(52, 3, "B", "") + "]}}");

        // Flag TRUE still runs bills 1 and 2, while false skips bill 3 entirely, leaving its
        // result, object, status and W log untouched.
        assertAnswered(fire(el("unaudit", "false", 3), el("unaudit", "TRUE", 1, 2)));

        // RES-51's delete is refused, so its bill keeps a result
        assertEquals(Arrays.asList("gone", "B", "B"),
            Arrays.asList(status("qcbd_inspresult", 41), status("qcbd_inspresult", 51), status("qcbd_inspresult", 52)));
        // Only bill 1's inspection object loses hasresult, since bill 2's result survives, yet
        // bill 2 is still unaudited to A.
        assertEquals(Arrays.asList(false, true, true), Arrays.asList(find("qcbd_inspobj", "id", 61).getBoolean("hasresult"),
            find("qcbd_inspobj", "id", 62).getBoolean("hasresult"), find("qcbd_inspobj", "id", 63).getBoolean("hasresult")));
        assertEquals(Arrays.asList("A", "A", "C"),
            Arrays.asList(status("im_purreceivebill", B + 1), status("im_purreceivebill", B + 2), status("im_purreceivebill", B + 3)));
        assertEquals(Arrays.asList("gone", "W"), Arrays.asList(logOf(1), logOf(3)));
        // A result without split rows sends one request with null system, entity and row fields
        // and biztype 0.
        assertEquals(Arrays.asList("unaudit im/im_purinbill/0 PI-4:null:null", "unaudit null/null/0 null:null:null"), sent());
    }

    @Test
    void groupOfExactly1000RowsIsOneCall() {
        // Bill 1 has exactly 1000 split rows and bill 2 has 1001, so each request holds at most
        // 1000 rows: bill 1 yields one request, and bill 2 yields one full request plus one with
        // its last row.
        StringBuilder a = new StringBuilder();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 1000; i++) {
            a.append("{'m_srcsystem':'im','m_srcentitynumber':'im_purinbill'},");
            b.append("{'m_srcsystem':'mm','m_srcentitynumber':'pom_mftorder'},");
        }
        HostFixture.load(META + bills("B", 1, 2) + "'qcbd_inspresult':[" + res(11, 1, "B", ",'splitbatchentity':[" + a + "]")
            + "," + res(21, 2, "B", ",'splitbatchentity':[" + b + "{'m_srcsystem':'mm','m_srcentitynumber':'pom_mftorder'}]") + "]}}");

        assertAnswered(fire(el("audit", "true", 1, 2)));

        assertEquals(Arrays.asList("audit im/im_purinbill/0 1000", "audit mm/pom_mftorder/0 1000", "audit mm/pom_mftorder/0 null:null:null"),
            sent());
    }

    @Test
    void callhandleEventRunsTheRequest() {
        // callhandleEvent takes a single element object instead of an event and answers with a
        // String, and the audit still completes.
        HostFixture.load(META + bills("B", 2) + "'qcbd_inspresult':[" + res(21, 2, "B", "") + "]}}");

        Object answer = InspResultSendInfoEvt.callhandleEvent(JSON.parseObject(el("audit", "true", 2)));

        assertTrue(answer instanceof String);
        assertEquals(Arrays.asList("C", "C"), Arrays.asList(status("qcbd_inspresult", 21), status("im_purreceivebill", B + 2)));
        assertEquals(Arrays.asList("audit null/null/0 null:null:null"), sent());
    }
}
