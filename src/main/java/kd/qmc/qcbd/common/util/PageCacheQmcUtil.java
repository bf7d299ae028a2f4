package kd.qmc.qcbd.common.util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @ClassName: PageCacheQmcUtil
 * @Description: 基础资料缓存清理
 */
public class PageCacheQmcUtil {

    private PageCacheQmcUtil() {
    }

    /**
     * The entity's id set in the map, made when missing.
     */
    public static Set<Object> setIniObjCache(Map<String, Set<Object>> cacheMap, String entity) {
        // The live set is returned, so ids added to it are the ones clearObjCache later removes.
        return cacheMap.computeIfAbsent(entity, k -> new HashSet<>(16));
    }

    /**
     * Drops the collected ids from the host's base-data cache.
     */
    public static void clearObjCache(Map<String, Set<Object>> cacheMap) {
        for (Map.Entry<String, Set<Object>> entry : cacheMap.entrySet()) {
            // The map is not emptied here. A second call removes the same ids again.
            BusinessDataServiceHelper.removeCache(entry.getKey(), entry.getValue());
        }
    }
}
