package kd.qmc.qcbd.business.helper.inspectexecute;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.qmc.qcbd.common.model.inspbill.project.CkSampleCaleModel;
import kd.qmc.qcbd.common.model.inspbill.project.CkSampleCaleResModel;

/**
 * 抽样计算帮助类
 */
public class InspectBillSampleHelper {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private InspectBillSampleHelper() {
    }

    /**
     * Sample info from the scheme's entryentity row with batchfrom <= qty <= batchto (a 0 batchto
     * is open): sample size is the row's samplesize, or qty * samppercentage / 100 rounded by the
     * rule when that is 0; rinsQty is capped at qty. No scheme or row gives zeros, "" and a null row.
     */
    public static CkSampleCaleResModel getSampleInfo(CkSampleCaleModel model) {
        CkSampleCaleResModel res = new CkSampleCaleResModel();
        // These defaults are returned unchanged when there is no scheme or no matching row.
        res.setAcceptyObj(null);
        res.setAcceptyQty("");
        res.setRejQty("");
        res.setSampleSize(BigDecimal.ZERO);
        res.setRinsQty(BigDecimal.ZERO);
        DynamicObject scheme = model.getSampeSchemObj();
        if (scheme == null) {
            return res;
        }
        BigDecimal qty = model.getQty();
        DynamicObject sampRow = null;
        for (DynamicObject row : scheme.getDynamicObjectCollection("entryentity")) {
            BigDecimal batchFrom = row.getBigDecimal("batchfrom");
            BigDecimal batchTo = row.getBigDecimal("batchto");
            // The first matching row wins, so overlapping ranges resolve by row order. Example:
            // rows 1–8 and 9–0, and a qty of 500 matches the second, since batchto 0 has no upper
            // limit.
            if (qty.compareTo(batchFrom) >= 0 && (batchTo.signum() == 0 || qty.compareTo(batchTo) <= 0)) {
                sampRow = row;
                break;
            }
        }
        if (sampRow == null) {
            return res;
        }
        BigDecimal sampleSize = sampRow.getBigDecimal("samplesize");
        if (sampleSize.signum() <= 0) {
            // The rule must be a RoundingMode name. Example: qty 250 at 8% gives 20. At 3% it
            // gives 7.5, which UP rounds to 8 and DOWN to 7.
            sampleSize = qty.multiply(sampRow.getBigDecimal("samppercentage"))
                    .divide(HUNDRED, 0, RoundingMode.valueOf(model.getRule()));
        }
        String acStr = sampRow.getString("acstr");
        String reStr = sampRow.getString("re");
        res.setAcceptyObj(sampRow);
        res.setAcceptyQty(acStr == null ? "" : acStr);
        res.setRejQty(reStr == null ? "" : reStr);
        res.setSampleSize(sampleSize);
        // Example: a sample size of 80 on a qty of 50 gives rinsQty 50.
        res.setRinsQty(sampleSize.min(qty));
        return res;
    }

    /**
     * 设置检验项目的抽样数量
     */
    public static void setCKProjectSampleRow(DynamicObject matRow, DynamicObject itemRow, CkSampleCaleResModel res) {
        itemRow.set("projsampqty", res.getRinsQty());
    }
}
