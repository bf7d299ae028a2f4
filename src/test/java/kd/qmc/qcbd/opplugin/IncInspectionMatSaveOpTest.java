/*
 * Exercises the IncInspectionMatSaveOp operation plug-in on the qcbd_incinspectbill entity through
 * a host fixture that runs save and submit against an in-memory store. Each scenario test first
 * calls load. It rebuilds the store from the shipped example JSON plus optional extra records and
 * registers a submit operation that runs the plug-in, so it must come before any bill is built or
 * run. Bills are made from JSON, passed to HostFixture.run, and then read back through the small
 * accessors below, both from the bill objects and from the stored copies.
 */
package kd.qmc.qcbd.opplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.host.ScenarioRunner;
import kd.bos.servicehelper.HostStore;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.qmc.qcbd.HostFixture;

class IncInspectionMatSaveOpTest {
    private static final String E = "qcbd_incinspectbill";
    /**
     * Two inspection items for one material row: P1 (normtype B, matched with '=' against a spec
     * value) and P2 (normtype A, range 9.5 to 10.5). There is one sample S1 and three measured
     * values, one of which points at a sample S2 that has no sample row. The API test expects the
     * judges N, N, Y for these three values, so 11 falls outside P2's range and 10 inside it.
     */
    private static final String ITEMS = "'inspsubentity':[{'seq':1,'uquuid':'P1','normtype':'B','matchflag':{'number':'='},"
            + "'specvalue':'合格'},{'seq':2,'uquuid':'P2','normtype':'A','matchflag':{'number':'[ ]'},'topvalue':10.5,"
            + "'downvalue':9.5}],'subsampleresentity':[{'seq':1,'uquuid':'S1'}],'submeasuredvalentity':[{'projuuid':'P1',"
            + "'sampuuid':'S1','measuredval_deter':'不合格'},{'projuuid':'P2','sampuuid':'S1','measuredval_rat':'11'},"
            + "{'projuuid':'P2','sampuuid':'S2','measuredval_rat':'10'}]";

    /** The shipped example (scheme of org 100, material 300) with extra data and submit configured as save is. */
    private static JSONObject load(String extraData) throws Exception {
        // Feature.OrderedField keeps key order, so entry lists and fields come back in file order.
        JSONObject s = JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/incinspection-save.json")),
                StandardCharsets.UTF_8), Feature.OrderedField);
        if (extraData != null) {
            // Each top-level key of the extra data is merged into the scenario's data object. A
            // new entity list is added as is, while an entity already present gets the extra
            // records appended, so the cast needs both values to be JSON arrays. Extra records
            // therefore add to the example's records for that entity instead of replacing them.
            JSON.parseObject(extraData, Feature.OrderedField).forEach((k, v) -> s.getJSONObject("data")
                    .merge(k, v, (a, b) -> { ((List<Object>) a).addAll((List<Object>) b); return a; }));
        }
        // Clearing first keeps records saved by an earlier test, or by an earlier load in the same
        // test, out of the new scenario; the import/API test loads twice and relies on this.
        HostStore.clear();
        ScenarioRunner.loadScenario(s);
        // Registers a submit operation whose plug-in list holds only IncInspectionMatSaveOp and
        // whose second list is empty, so submit runs the same plug-in as save.
        MetadataServiceHelper.getDataEntityType(E).addOperation("submit", "submit",
                Collections.singletonList(IncInspectionMatSaveOp.class.getName()), new ArrayList<>());
        return s;
    }

    /**
     * Builds one bill per JSON string for entity E, in argument order.
     */
    private static DynamicObject[] bills(String... json) {
        DynamicObject[] out = new DynamicObject[json.length];
        for (int i = 0; i < json.length; i++) {
            out[i] = HostFixture.obj(E, json[i]);
        }
        return out;
    }

    /**
     * Material rows live in the matintoentity entry and i is zero-based, so row(bill, 1) is the
     * row with seq 2 in these fixtures.
     */
    private static DynamicObject row(DynamicObject bill, int i) {
        return bill.getDynamicObjectCollection("matintoentity").get(i);
    }

    private static List<DynamicObject> rows(DynamicObject row, String entry) {
        return row.getDynamicObjectCollection(entry);
    }

    /**
     * Reads field f from every row in order; assertions such as Arrays.asList(null, null) expect
     * absent values to come back as null entries.
     */
    private static List<String> col(List<DynamicObject> rows, String f) {
        List<String> out = new ArrayList<>();
        rows.forEach(o -> out.add(o.getString(f)));
        return out;
    }

    /**
     * Normalises a decimal for comparison: stripTrailingZeros turns 5.00 into 5 and 10 into 1E+1,
     * and toPlainString then prints 5 and 10, so expected strings do not depend on the stored
     * scale.
     */
    private static String n(DynamicObject o, String f) {
        return o.getBigDecimal(f).stripTrailingZeros().toPlainString();
    }

    /** Marks a bill and its first row as read from the database, as the host does for stored ones. */
    private static DynamicObject stored(DynamicObject bill) {
        bill.getDataEntityState().setFromDatabase(true);
        // Only the first row is marked, so in a multi-row bill the later rows still count as new;
        // the save test uses this to show that a stored row is left unmatched.
        row(bill, 0).getDataEntityState().setFromDatabase(true);
        return bill;
    }

    /**
     * Runs the example's first bill through save and checks both material rows against org 100 and
     * material 300. Each should get standard 600, sampling scheme 650, and items 901 and 902 in
     * seq order with fresh, distinct UUIDs.
     */
    @Test
    void exampleSaveFillsEachRowFromTheMatchedScheme() throws Exception {
        JSONObject op = load(null).getJSONObject("operation");
        DynamicObject bill = ScenarioRunner.toObject(op.getString("entity"), op.getJSONArray("bills").getJSONObject(0));
        OperationResult r = HostFixture.run("save", E, new DynamicObject[] {bill});
        assertTrue(r.isSuccess(), r.getMessage());
        // Per row: the expected sampling size (also expected as rinsqty), the acceptance number
        // and the rejection number; the second row's 13 is checked again on the stored copy.
        String[][] exp = {{"5", "0", "1"}, {"13", "1", "2"}};
        for (int i = 0; i < 2; i++) {
            DynamicObject row = row(bill, i);
            assertEquals(600L, row.getLong("inspectionstd.id"));
            assertEquals(650L, row.getLong("sampscheme.id"));
            List<DynamicObject> items = rows(row, "inspsubentity");
            assertEquals(2, items.size());
            for (int j = 0; j < 2; j++) {
                assertEquals(j + 1, items.get(j).getInt("seq"));
                assertEquals(901L + j, items.get(j).getLong("inspectionitem.id"));
                assertNotNull(UUID.fromString(items.get(j).getString("uquuid")));
            }
            assertNotEquals(items.get(0).getString("uquuid"), items.get(1).getString("uquuid"));
            assertEquals(exp[i][0], n(row, "samplingsize"));
            assertEquals(exp[i][0], n(row, "rinsqty"));
            assertEquals(exp[i][1], row.getString("acstr"));
            assertEquals(exp[i][2], row.getString("re"));
        }
        // Exactly one bill is stored. Its generated id must be positive and must be the only
        // success primary key, and the bill must get the number INC-0001.
        List<DynamicObject> st = HostStore.list(E);
        assertEquals(1, st.size());
        long id = st.get(0).getLong("id");
        assertTrue(id > 0);
        assertEquals(Collections.singletonList(id), r.getSuccessPkIds());
        assertEquals("INC-0001", st.get(0).getString("billno"));
        assertEquals("13", n(row(st.get(0), 1), "samplingsize"));
    }

    /**
     * onPreparePropertys always asks for 57 keys, including materialcfg, biztype,
     * submeasuredvalentity.id and scsystem. The four source fields are appended at the end only
     * for save with operateonlist empty; save with operateonlist true and audit both yield 57
     * keys.
     */
    @Test
    void preparePropertysAddsSourceFieldsOnlyForSaveOrSubmitOffTheList() {
        List<String> src = Arrays.asList("srcunitid", "baseunit", "baseqty", "unitfield");
        Object[][] cases = {{"save", "", true}, {"save", "true", false}, {"audit", "", false}};
        for (Object[] c : cases) {
            IncInspectionMatSaveOp plugin = new IncInspectionMatSaveOp();
            Map<String, Object> meta = new HashMap<>();
            meta.put("key", c[0]);
            meta.put("type", c[0]);
            OperateOption option = OperateOption.create();
            option.setVariableValue("operateonlist", (String) c[1]);
            plugin.initialize(option, meta);
            PreparePropertysEventArgs e = new PreparePropertysEventArgs();
            plugin.onPreparePropertys(e);
            List<String> keys = e.getFieldKeys();
            assertTrue(keys.containsAll(Arrays.asList("materialcfg", "biztype", "submeasuredvalentity.id", "scsystem")));
            boolean withSrc = (Boolean) c[2];
            assertEquals(withSrc ? 61 : 57, keys.size(), Arrays.toString(c));
            // For the 57-key cases the tail sublist is empty, which differs from src, so this
            // check also holds when no source fields are expected.
            assertEquals(withSrc, keys.subList(57, keys.size()).equals(src));
        }
    }

    @Test
    void beforeExecuteSetsDefaultTransactionTypeAndMasterMaterial() throws Exception {
        // Types 21 (T02) and 22 (T01) are enabled defaults for org 100 and biztype 10, and 23 is
        // disabled. In 24 the replace turns only isdefault false, because the enable value is
        // appended after t. Type 25 belongs to org 200. None of the three inspectpro records for
        // material 301 is enabled with status C in org 100.
        String t = "'createorg':{'id':100},'biztype':{'id':10},'isdefault':true,'enable':";
        load("{'qcbd_transactype':[{'id':21,'number':'T02'," + t + "true},{'id':22,'number':'T01'," + t + "true,"
                + "'inspsampprojflag':true,'ckvalflag':true,'sampnumrule':'DOWN'},{'id':23,'number':'T00'," + t + "false},"
                + "{'id':24,'number':'S00'," + t.replace("true", "false") + "true},{'id':25,'number':'A00',"
                + t.replace("100", "200") + "true}],'bd_material':[{'id':300,'number':'M-001'},{'id':301}],'qcbd_inspectpro':["
                + "{'status':'A','enable':true,'org':{'id':100},'materialid':{'id':301},'inspectstd':{'id':1}},{'status':"
                + "'C','enable':false,'org':{'id':100},'materialid':{'id':301},'inspectstd':{'id':1}},{'status':'C',"
                + "'enable':true,'org':{'id':200},'materialid':{'id':301},'inspectstd':{'id':1}}]}");
        // B1 should take a default type and has two rows: the first has only materialcfg, the
        // second also has materialid 301. B2 already has a transaction type. B3 has no biztype and
        // one row with materialid set directly.
        DynamicObject[] b = bills("{'billno':'B1','org':{'id':100},'biztype':{'id':10},'matintoentity':[{'seq':1,"
                + "'materialcfg':{'id':401,'masterid':{'id':300}},'materialqty':125},{'seq':2,'materialcfg':{'id':402,"
                + "'masterid':{'id':300}},'materialid':{'id':301},'materialqty':20}]}",
                "{'billno':'B2','org':{'id':100},'biztype':{'id':10},'transactype':{'id':77,'number':'X'},'matintoentity':[]}",
                "{'billno':'B3','org':{'id':100},'matintoentity':[{'seq':1,'materialid':{'id':300},'materialqty':125}]}");
        assertTrue(HostFixture.run("save", E, b).isSuccess());
        // Of the two enabled defaults, T01 is expected, and the whole record is loaded, as its
        // ckvalflag shows.
        assertEquals("T01", b[0].getString("transactype.number"));
        assertTrue(b[0].getDynamicObject("transactype").getBoolean("ckvalflag"));
        // Row 1's materialid comes from materialcfg.masterid (300, numbered M-001), while row 2
        // keeps its own 301 rather than the cfg's master 300 and gets no standard.
        assertEquals("M-001", row(b[0], 0).getString("materialid.number"));
        assertEquals(600L, row(b[0], 0).getLong("inspectionstd.id"));
        // Quantity 125 gives 12 here but 13 on B3's row; B1's type T01 carries sampnumrule DOWN,
        // while B3 has no transaction type.
        assertEquals("12", n(row(b[0], 0), "samplingsize"));
        assertEquals(301L, row(b[0], 1).getLong("materialid.id"));
        assertNull(row(b[0], 1).get("inspectionstd"));
        // A plain save leaves scsystem empty; only the import path in a later test sets it.
        assertNull(row(b[0], 0).get("scsystem"));
        assertEquals("X", b[1].getString("transactype.number"));
        // Without a biztype, B3 gets no default type.
        assertNull(b[2].get("transactype"));
        assertEquals("13", n(row(b[2], 0), "samplingsize"));
    }

    /**
     * Row 0 is stored (id 9002, marked by stored) and rows 1 to 3 are new, with row 1 partly
     * prefilled, row 2 carrying a user rinsqty and row 3 carrying its own items.
     */
    @Test
    void saveMatchesOnlyNewRowsFillsOnlyEmptyFieldsAndKeepsUserRinsqty() throws Exception {
        load(null);
        String m = "'materialid':{'id':300},";
        DynamicObject bill = stored(HostFixture.obj(E, "{'id':9001,'billno':'S1','org':{'id':100},'matintoentity':["
                + "{'id':9002,'seq':1," + m + "'materialqty':20},"
                + "{'seq':2," + m + "'materialqty':20,'insdepartment':{'id':799},'inspectionstd':{'id':610,'entryentity':"
                + "[{'inspectionitem':{'id':903},'normtype':'A'}]}},"
                + "{'seq':3," + m + "'materialqty':20,'rinsqty':2},"
                + "{'seq':4," + m + "'materialqty':30,'inspsubentity':[{'seq':1,'uquuid':'P','projsamp':{'entryentity':"
                + "[{'batchfrom':1,'batchto':0,'samppercentage':50}]}},{'seq':2,'uquuid':'Q','projsampqty':3,'projsamp':"
                + "{'entryentity':[{'batchfrom':1,'batchto':0,'samppercentage':90}]}}]}]}"));
        assertTrue(HostFixture.run("save", E, new DynamicObject[] {bill}).isSuccess());
        DynamicObject r0 = row(bill, 0), r1 = row(bill, 1), r2 = row(bill, 2), r3 = row(bill, 3);
        // The stored row gets no standard, scheme or items.
        assertNull(r0.get("inspectionstd"));
        assertNull(r0.get("sampscheme"));
        assertTrue(rows(r0, "inspsubentity").isEmpty());
        // Row 1 keeps its own standard 610 and department 799. Its empty inspector and scheme are
        // filled (800, 650), and its items come from standard 610's single entry 903.
        assertEquals(610L, r1.getLong("inspectionstd.id"));
        assertEquals(799L, r1.getLong("insdepartment.id"));
        assertEquals(800L, r1.getLong("subinspector.id"));
        assertEquals(650L, r1.getLong("sampscheme.id"));
        assertEquals(1, rows(r1, "inspsubentity").size());
        assertEquals(903L, rows(r1, "inspsubentity").get(0).getLong("inspectionitem.id"));
        // Row 2's user rinsqty of 2 survives, while samplingsize is computed as 5.
        assertEquals("5", n(r2, "samplingsize"));
        assertEquals("2", n(r2, "rinsqty"));
        // Row 3 keeps its items P and Q. P's projsampqty is derived as 50% of quantity 30, giving
        // 15, while Q's preset 3 is kept despite its 90% rule. rinsqty then comes out as 15, not
        // the sampling size 5.
        List<DynamicObject> items = rows(r3, "inspsubentity");
        assertEquals(Arrays.asList("P", "Q"), col(items, "uquuid"));
        assertEquals(Arrays.asList("15", "3"), col(items, "projsampqty"));
        assertEquals("5", n(r3, "samplingsize"));
        assertEquals("15", n(r3, "rinsqty"));
    }

    /**
     * The same stored bill is saved twice, once as an import (importtype new) and once through the
     * API (fromapi true), with load resetting the store in between. Unlike a plain save, both
     * match the stored row to standard 600.
     */
    @Test
    void importAndApiMatchEveryRowAndHandleMeasuredValues() throws Exception {
        String bill = "{'id':9001,'billno':'I1','org':{'id':100},'matintoentity':[{'id':9002,'seq':1,'materialid':{'id':300},"
                + "'materialqty':20,'rinsqty':2,'sourcebillno':'PR-1','sourcebilltype':'im_purreceivebill','srcbillentity':"
                + "'im_purreceivebill','srcbillid':77,'srcbillentryid':78,'srcbillentryseq':1," + ITEMS + "}]}";
        load(null);
        DynamicObject imp = stored(HostFixture.obj(E, bill));
        assertTrue(HostFixture.run("save", E, new DynamicObject[] {imp}, "importtype", "new").isSuccess());
        DynamicObject r = row(imp, 0);
        assertEquals(600L, r.getLong("inspectionstd.id"));
        // Import sets the row's source system to qmc and clears all six source-bill fields, while
        // keeping rinsqty 2 and the given items.
        assertEquals("qmc", r.getString("scsystem"));
        for (String f : new String[] {"sourcebillno", "sourcebilltype", "srcbillentity", "srcbillid", "srcbillentryid",
                "srcbillentryseq"}) {
            assertNull(r.get(f), f);
        }
        assertEquals("2", n(r, "rinsqty"));
        assertEquals("5", n(r, "samplingsize"));
        List<DynamicObject> items = rows(r, "inspsubentity");
        assertEquals(Arrays.asList("P1", "P2"), col(items, "uquuid"));
        // P1 has one measured value and P2 has two (S1 and S2), matching projckval 1 and 2; on
        // import, item results and value judges stay null.
        assertEquals(Arrays.asList("实测值(1/1)", "实测值(2/1)"), col(items, "projckvalstr"));
        assertEquals(Arrays.asList("1", "2"), col(items, "projckval"));
        assertEquals(Arrays.asList(null, null), col(items, "projresult"));
        assertEquals(Arrays.asList("实测值(2/2)"), col(rows(r, "subsampleresentity"), "sampckvalstr"));
        assertEquals(Arrays.asList(null, null, null), col(rows(r, "submeasuredvalentity"), "measuredval_judge"));

        load(null);
        DynamicObject api = stored(HostFixture.obj(E, bill));
        // The API path keeps the source fields and leaves scsystem empty, but judges every
        // measured value: P1/S1 N, P2/S1 N since 11 is outside 9.5 to 10.5, and P2/S2 Y since 10
        // is inside. S1 and both items then come out N.
        assertTrue(HostFixture.run("save", E, new DynamicObject[] {api}, "fromapi", "true").isSuccess());
        r = row(api, 0);
        assertEquals(600L, r.getLong("inspectionstd.id"));
        assertEquals("PR-1", r.getString("sourcebillno"));
        assertNull(r.get("scsystem"));
        assertEquals(Arrays.asList("N", "N", "Y"), col(rows(r, "submeasuredvalentity"), "measuredval_judge"));
        List<DynamicObject> samps = rows(r, "subsampleresentity");
        assertEquals(Arrays.asList("S1"), col(samps, "uquuid"));
        assertEquals(Arrays.asList("N"), col(samps, "sampresult"));
        assertEquals(Arrays.asList("实测值(2/2)"), col(samps, "sampckvalstr"));
        assertEquals(Arrays.asList("N", "N"), col(rows(r, "inspsubentity"), "projresult"));
        assertEquals(Arrays.asList("1", "1"), col(rows(r, "inspsubentity"), "choosesampqty"));
    }

    /**
     * Two bills share one row. D1's type has inspsampprojflag false and ckvalflag true, D2's the
     * reverse, and the types are given inline rather than taken from qcbd_transactype records.
     */
    @Test
    void transactionTypeFlagsClearItemsOrMeasuredValuesOnSubmit() throws Exception {
        load(null);
        String row = "'matintoentity':[{'seq':1,'materialid':{'id':300},'materialqty':20,'samplingresult':'A',"
                + "'qualiqty':20,'basequaliqty':20,'rinsqty':4,'sampqualqty':4," + ITEMS + "}]}";
        DynamicObject[] b = bills("{'billno':'D1','org':{'id':100},'transactype':{'id':31,'inspsampprojflag':false,"
                + "'ckvalflag':true}," + row, "{'billno':'D2','org':{'id':100},'transactype':{'id':32,"
                + "'inspsampprojflag':true,'ckvalflag':false}," + row);
        OperationResult res = HostFixture.run("submit", E, b);
        assertTrue(res.isSuccess(), res.getMessage());
        DynamicObject r = row(b[0], 0);
        // inspsampprojflag false empties all three sub-entries.
        for (String e : new String[] {"inspsubentity", "subsampleresentity", "submeasuredvalentity"}) {
            assertTrue(rows(r, e).isEmpty(), e);
        }
        r = row(b[1], 0);
        // ckvalflag false empties only the measured values; the counts on items and the sample
        // drop to 0, while the sample's label is expected as (0/2).
        assertTrue(rows(r, "submeasuredvalentity").isEmpty());
        List<DynamicObject> items = rows(r, "inspsubentity"), samps = rows(r, "subsampleresentity");
        assertEquals(Arrays.asList("0", "0"), col(items, "projckval"));
        assertEquals(Arrays.asList("0", "0"), col(items, "choosesampqty"));
        assertEquals(Arrays.asList("实测值(0/0)", "实测值(0/0)"), col(items, "projckvalstr"));
        assertEquals(Arrays.asList("0"), col(samps, "sampckval"));
        assertEquals(Arrays.asList("实测值(0/2)"), col(samps, "sampckvalstr"));
        // Both submitted bills are stored with status B.
        assertEquals(Arrays.asList("B", "B"), col(HostStore.list(E), "status"));
    }
}
