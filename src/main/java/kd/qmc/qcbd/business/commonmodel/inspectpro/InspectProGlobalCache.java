/*
 * Memoises scheme lookups for a batch of bills, keyed by org id and material id joined as text, so
 * each pair is queried only once.
 */
package kd.qmc.qcbd.business.commonmodel.inspectpro;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 检验方案匹配缓存：一批单据共用，按组织与物料记录找到的方案（找不到也记录）
 */
public class InspectProGlobalCache {

    /**
     * A null value records that no scheme was found, and containsScheme still reports that key, so
     * the query is not repeated.
     */
    private final Map<String, DynamicObject> schemeMap = new HashMap<>(16);

    public boolean containsScheme(Long orgId, Long materialId) {
        return schemeMap.containsKey(getKey(orgId, materialId));
    }

    /**
     * The scheme found for the org and material, or null.
     */
    public DynamicObject getScheme(Long orgId, Long materialId) {
        return schemeMap.get(getKey(orgId, materialId));
    }

    public void putScheme(Long orgId, Long materialId, DynamicObject scheme) {
        schemeMap.put(getKey(orgId, materialId), scheme);
    }

    private static String getKey(Long orgId, Long materialId) {
        return orgId + "_" + materialId;
    }
}
