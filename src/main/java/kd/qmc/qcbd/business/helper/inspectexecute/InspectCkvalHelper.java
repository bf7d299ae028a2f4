/*
 * Counts measured-value rows per sample row and per inspection item row, and writes the counts, a
 * display text and, for web API calls, pass results back onto those rows. Both deal methods group
 * the measured rows with groupBy on sampuuid or projuuid and look up each row's uquuid with
 * getRows. They format the localised (%s/%s) text with the row's count and the other side's total.
 * judge turns each group into Y or N from measuredval_judge.
 */
package kd.qmc.qcbd.business.helper.inspectexecute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 实测值处理帮助类：实测值行以 projuuid 对应检验项目行、以 sampuuid 对应样本行的 uquuid
 */
public class InspectCkvalHelper {

    private static final String PROJUUID = "projuuid";

    private static final String SAMPUUID = "sampuuid";

    private static final String UQUUID = "uquuid";

    private static final String JUDGE = "measuredval_judge";

    private InspectCkvalHelper() {
    }

    /**
     * Sample rows get sampckval (count of their measured rows) and sampckvalstr against the item
     * count; for the API sampresult is judged.
     */
    public static void dealSampEntry(boolean isWebApi, DynamicObjectCollection measured,
            DynamicObjectCollection samples, int itemCount) {
        // Built once per call, so each sample lookup is a map read instead of a scan.
        Map<String, List<DynamicObject>> sampMeasureMap = groupBy(measured, SAMPUUID);
        String ckvalStr = getCkvalText();
        for (DynamicObject sample : samples) {
            List<DynamicObject> sampMeasures = getRows(sampMeasureMap, sample.getString(UQUUID));
            // Only API calls overwrite sampresult; for other callers the value already on the row
            // stays.
            if (isWebApi) {
                sample.set("sampresult", judge(sampMeasures));
            }
            sample.set("sampckval", sampMeasures.size());
            // A sample with 3 measured rows and an itemCount of 5 gets sampckval 3 and the text
            // with 3/5.
            sample.set("sampckvalstr", String.format(ckvalStr, sampMeasures.size(), itemCount));
        }
    }

    /**
     * Item rows get projckval (count of their measured rows), choosesampqty and projckvalstr;
     * for the API projresult is judged. With deleteOrphans measured rows of no item are removed.
     */
    public static void dealProjEntry(boolean isWebApi, DynamicObjectCollection measured, int sampleCount,
            DynamicObjectCollection items, boolean deleteOrphans) {
        // Removal changes the caller's measured collection and runs before grouping, so the counts
        // below see only rows whose projuuid equals some item's uquuid.
        if (deleteOrphans && measured != null) {
            Set<String> projUuids = new HashSet<>(16);
            for (DynamicObject item : items) {
                projUuids.add(item.getString(UQUUID));
            }
            measured.removeIf(row -> !projUuids.contains(row.getString(PROJUUID)));
        }
        Map<String, List<DynamicObject>> projMeasureMap = groupBy(measured, PROJUUID);
        String ckvalStr = getCkvalText();
        for (DynamicObject item : items) {
            List<DynamicObject> projMeasures = getRows(projMeasureMap, item.getString(UQUUID));
            item.set("projckval", projMeasures.size());
            // Every item gets the same sampleCount, which is also the total shown in projckvalstr.
            item.set("choosesampqty", sampleCount);
            item.set("projckvalstr", String.format(ckvalStr, projMeasures.size(), sampleCount));
            if (isWebApi) {
                item.set("projresult", judge(projMeasures));
            }
        }
    }

    /**
     * "N" when one measured row is judged "N", else "Y".
     */
    private static String judge(List<DynamicObject> measures) {
        // An empty group contains no N row, so it yields Y.
        for (DynamicObject measure : measures) {
            if ("N".equals(measure.getString(JUDGE))) {
                return "N";
            }
        }
        return "Y";
    }

    private static Map<String, List<DynamicObject>> groupBy(DynamicObjectCollection rows, String key) {
        Map<String, List<DynamicObject>> map = new LinkedHashMap<>(16);
        // A null collection gives an empty map, so every row gets a count of 0.
        if (rows != null) {
            for (DynamicObject row : rows) {
                // Rows whose key is null share a single null group, which getRows never reads
                // because blank uuids return early.
                map.computeIfAbsent(row.getString(key), k -> new ArrayList<>(10)).add(row);
            }
        }
        return map;
    }

    private static List<DynamicObject> getRows(Map<String, List<DynamicObject>> map, String uuid) {
        // A row with a blank uquuid matches nothing, so it counts 0 and is judged Y in API mode.
        if (StringUtils.isBlank(uuid)) {
            return Collections.emptyList();
        }
        List<DynamicObject> rows = map.get(uuid);
        return rows == null ? Collections.emptyList() : rows;
    }

    private static String getCkvalText() {
        return ResManager.loadKDString("实测值(%s/%s)", "InspectCkvalHelper_0", "qmc-qcbd-business");
    }
}
