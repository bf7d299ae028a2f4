package kd.qmc.qcbd.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.utils.StringUtils;

/**
 * @ClassName: BigDecimalUtil
 * @Description: 数值转换
 */
public class BigDecimalUtil {

    private BigDecimalUtil() {
    }

    /**
     * The text as a number, or null when blank or not a number.
     */
    public static BigDecimal toBigDecimal(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            // Trimming lets padded text parse, so " 1.5 " gives 1.5.
            return new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            // Text that is not a number, such as "abc", gives null instead of an exception.
            return null;
        }
    }
}
