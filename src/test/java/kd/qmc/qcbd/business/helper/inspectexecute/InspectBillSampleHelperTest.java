/*
 * Checks InspectBillSampleHelper.getSampleInfo against a two-row sampling scheme. One row covers
 * quantities 1 to 50 with a fixed sample size; the other covers 51 upward with a percentage. Each
 * case string lists the quantity, the rounding rule, and the expected row id, sample size, sampled
 * quantity, accept number and reject number.
 */
package kd.qmc.qcbd.business.helper.inspectexecute;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.qmc.qcbd.HostFixture;
import kd.qmc.qcbd.common.model.inspbill.project.CkSampleCaleModel;
import kd.qmc.qcbd.common.model.inspbill.project.CkSampleCaleResModel;

class InspectBillSampleHelperTest {

    @Test
    void sampleRowIsChosenByQuantityAndPercentagesAreRoundedByTheRule() {
        // Row 652 has batchto 0 and takes 10 percent. Quantity 125 gives 12.5, so UP and HALF_UP
        // expect 13 while DOWN, HALF_DOWN and HALF_EVEN expect 12. Quantity 115 gives 11.5, which
        // HALF_EVEN takes to 12.
        DynamicObject scheme = HostFixture.obj("qcbd_sampscheme", "{'entryentity':[{'id':651,'batchfrom':1,'batchto':50,"
                + "'samplesize':5,'acstr':'0','re':'1'},{'id':652,'batchfrom':51,'batchto':0,'samppercentage':10,"
                + "'acstr':'1','re':'2'}]}");
        // qty|rule|row id|sample size|rinsqty|acstr|re
        String[] cases = {"3|UP|651|5|3|0|1", "50|UP|651|5|5|0|1", "51|UP|652|6|6|1|2", "125|UP|652|13|13|1|2",
            "125|DOWN|652|12|12|1|2", "125|HALF_UP|652|13|13|1|2", "125|HALF_DOWN|652|12|12|1|2",
            "125|HALF_EVEN|652|12|12|1|2", "115|HALF_EVEN|652|12|12|1|2", "0|UP|0|0|0||",
            "0.5|UP|0|0|0||"};
        for (String c : cases) {
            // Limit -1 keeps trailing empty fields, so the zero-quantity cases yield empty accept
            // and reject strings; row id 0 there means no row matched.
            String[] p = c.split("\\|", -1);
            CkSampleCaleResModel res = InspectBillSampleHelper.getSampleInfo(
                    new CkSampleCaleModel(scheme, new BigDecimal(p[0]), null, p[1]));
            DynamicObject row = res.getAcceptyObj();
            // The case string is the assertion message, so a failure names its case.
            assertEquals(Long.parseLong(p[2]), row == null ? 0L : row.getLong("id"), c);
            // compareTo ignores scale, so 13 and 13.0 count as equal.
            assertEquals(0, new BigDecimal(p[3]).compareTo(res.getSampleSize()), c);
            assertEquals(0, new BigDecimal(p[4]).compareTo(res.getRinsQty()), c);
            assertEquals(p[5], res.getAcceptyQty(), c);
            assertEquals(p[6], res.getRejQty(), c);
        }
        // A null scheme must still give no row, a zero sampled quantity and an empty accept number
        // rather than null.
        CkSampleCaleResModel none = InspectBillSampleHelper.getSampleInfo(new CkSampleCaleModel(null, BigDecimal.TEN, null, "UP"));
        assertNull(none.getAcceptyObj());
        assertEquals(0, none.getRinsQty().signum());
        assertEquals("", none.getAcceptyQty());
    }
}
