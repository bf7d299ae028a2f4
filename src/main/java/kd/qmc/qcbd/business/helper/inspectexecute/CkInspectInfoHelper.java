/*
 * Checks requested material inspection configs and reports those that cannot be used.
 * judgeInspectInfo collects the non-zero materialCfg ids and loads those configs in one query. It
 * then tests each request with isUsable against that request's userOrg and returns one
 * inspectcfgid row for each failing id.
 */
package kd.qmc.qcbd.business.helper.inspectexecute;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料质检信息校验帮助类
 */
public class CkInspectInfoHelper {

    private static final String ENTITY = "qcbd_matinspcfg";

    /**
     * Rows with inspectcfgid for each requested material inspection config (keys materialCfg,
     * userOrg, bizType) that is not usable: not stored, not audited, disabled or of another
     * createorg than userOrg.
     */
    public DynamicObjectCollection judgeInspectInfo(List<JSONObject> reqObjs) {
        DynamicObjectType rowType = new DynamicObjectType("inspectinfo");
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        Set<Long> cfgIds = new LinkedHashSet<>(16);
        for (JSONObject reqObj : reqObjs) {
            Long cfgId = reqObj.getLong("materialCfg");
            // A zero id means no config was requested, so it is neither loaded nor reported.
            if (cfgId != 0L) {
                cfgIds.add(cfgId);
            }
        }
        // When nothing was requested, an empty collection is returned without a query.
        if (cfgIds.isEmpty()) {
            return result;
        }
        DynamicObject[] cfgs = BusinessDataServiceHelper.load(ENTITY, "id,status,enable,createorg",
                new QFilter("id", "in", cfgIds).toArray());
        Map<Long, DynamicObject> cfgMap = new HashMap<>(16);
        for (DynamicObject cfg : cfgs) {
            cfgMap.put(cfg.getLong("id"), cfg);
        }
        // Keeps the order of first failure and reports each id once. An id that passed for one
        // request is still added if a later request uses another userOrg: config 7 owned by org 1,
        // requested with userOrg 1 and then 2, is reported once.
        Set<Long> unusableIds = new LinkedHashSet<>(16);
        for (JSONObject reqObj : reqObjs) {
            Long cfgId = reqObj.getLong("materialCfg");
            // Skips zero ids and ids that are already reported.
            if (cfgId == 0L || unusableIds.contains(cfgId)) {
                continue;
            }
            if (!isUsable(cfgMap.get(cfgId), reqObj.getLong("userOrg"))) {
                unusableIds.add(cfgId);
            }
        }
        for (Long cfgId : unusableIds) {
            DynamicObject row = new DynamicObject(rowType);
            row.set("inspectcfgid", cfgId);
            result.add(row);
        }
        return result;
    }

    private static boolean isUsable(DynamicObject cfg, Long userOrg) {
        if (cfg == null) {
            return false;
        }
        DynamicObject createOrg = cfg.getDynamicObject("createorg");
        // A missing createorg maps to 0, so such a config matches only a userOrg of 0.
        Long createOrgId = createOrg == null ? 0L : createOrg.getLong("id");
        // Usable only when status is C, the config is enabled and its creating org equals userOrg.
        return "C".equals(cfg.getString("status")) && cfg.getBoolean("enable")
                && Objects.equals(createOrgId, userOrg);
    }
}
