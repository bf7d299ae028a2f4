/*
 * Checks how InspectResultWriteBackPlugIn rewrites an excess message. wb() runs afterExcessCheck
 * for one row of a target entry and returns the message left in the event args. The fixture links
 * splitbatchentity row ids to an inspect result, whose ass_entitynumber, ass_billno and
 * ass_billentryseq give the bill caption, bill number and row in the expected prefix. load() runs
 * before each test because wb() reads the qcbd_inspresult metadata.
 */
package kd.qmc.qcbd.opplugin.writeback;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityType;
import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.qmc.qcbd.HostFixture;

class InspectResultWriteBackPlugInTest {
    static final String MSG = "[检验结果单(R-1)分批第1行] 反写 超出10";

    @BeforeEach
    void load() {
        // im_pur has three entries, im_oth has only matintoentity and im_pl has none, which gives
        // the three entry captions expected below; no splitbatchentity holds id 99.
        HostFixture.load("{metadata:{im_pur:{name:'采购收货单',entries:{billentry:'明细',matintoentity:'物料明细',"
                + "materialentry:'物料分录'}},im_oth:{name:'其他单',entries:{matintoentity:'物料明细'}},im_pl:{name:'无分录单'}},"
                + "data:{qcbd_inspresult:[{ass_billno:'PR-1',ass_billentryseq:3,ass_entitynumber:'im_pur',"
                + "splitbatchentity:[{id:71},{id:72}]},{ass_billno:'OT-9',ass_billentryseq:2,ass_entitynumber:'im_oth',"
                + "splitbatchentity:[{id:81}]},{ass_billno:'PL-1',ass_billentryseq:1,ass_entitynumber:'im_pl',"
                + "splitbatchentity:[{id:91}]}]}}");
    }

    static String wb(String entity, long row, boolean excess, String msg) {
        InspectResultWriteBackPlugIn p = new InspectResultWriteBackPlugIn();
        p.setTargetSubMainType(MetadataServiceHelper.getDataEntityType("qcbd_inspresult"));
        AfterExcessCheckEventArgs e = new AfterExcessCheckEventArgs(new EntityType(entity),
                HostFixture.obj(entity, "{id:" + row + "}"), excess, msg);
        p.afterExcessCheck(e);
        return e.getMessage();
    }

    @Test
    void excessMessageNamesTriggerBillEntryAndRow() {
        // Only the text after 反写 is kept, with its leading space, so the result has two spaces.
        // im_pur has both materialentry and matintoentity, and the materialentry caption is the
        // one expected.
        assertEquals("[采购收货单(PR-1)物料分录第3行] 反写  超出10", wb("splitbatchentity", 72, true, MSG));
        assertEquals("[其他单(OT-9)物料明细第2行] 反写  超出10", wb("splitbatchentity", 81, true, MSG));
        assertEquals("[无分录单(PL-1)单据体信息第1行] 反写  超出10", wb("splitbatchentity", 91, true, MSG));
    }

    @Test
    void messageWithoutKeywordKeptWholeAfterPrefix() {
        // The message has no 反写, so all of it follows the new prefix.
        assertEquals("[采购收货单(PR-1)物料分录第3行] 反写 超出源单数量10", wb("splitbatchentity", 71, true, "超出源单数量10"));
    }

    @Test
    void otherEntityNonExcessOrUnknownRowKeepMessage() {
        // One case each of another target entry, no excess, and a row that no inspect result
        // holds.
        assertEquals(MSG, wb("billentry", 72, true, MSG));
        assertEquals(MSG, wb("splitbatchentity", 72, false, MSG));
        assertEquals(MSG, wb("splitbatchentity", 99, true, MSG));
    }
}
