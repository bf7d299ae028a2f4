package kd.qmc.qcbd.common.util;

import java.util.List;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * @ClassName: DynamicObjUtil
 * @Description: 唯一键拼接
 */
public class DynamicObjUtil {

    private DynamicObjUtil() {
    }

    /**
     * The fields' values joined with no separator: base data as its id, null as "null".
     */
    public static String getOnlyObjStr(DynamicObject obj, List<String> fields) {
        StringBuilder sb = new StringBuilder();
        for (String field : fields) {
            sb.append(valueStr(obj.get(field)));
        }
        return sb.toString();
    }

    /**
     * The same key as getOnlyObjStr, from a query row.
     */
    public static String getOnlyRowStr(Row row, List<String> fields) {
        StringBuilder sb = new StringBuilder();
        for (String field : fields) {
            // This uses the same value rule as getOnlyObjStr, so keys built from objects and from
            // rows can be compared.
            sb.append(valueStr(row.get(field)));
        }
        return sb.toString();
    }

    private static String valueStr(Object value) {
        if (value instanceof DynamicObject) {
            // Base data becomes its pk, so a loaded object and a query row of the same record give
            // equal keys. Field order changes the key.
            value = ((DynamicObject) value).getPkValue();
        }
        return String.valueOf(value);
    }
}
