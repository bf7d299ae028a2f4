/*
 * Immutable holder of the inputs a comparator strategy uses to judge one inspection item: the
 * standard type, the comparator, the spec value, the range bounds, and the measured value in text
 * or number form. Every field is set once in the constructor, and normType has no getter.
 */
package kd.qmc.qcbd.common.model.inspbill.project;

import java.math.BigDecimal;

/**
 * @ClassName: CheckProjectCaleModel
 * @Description: 检验项目判定参数
 */
public class CheckProjectCaleModel {

    /** 标准类型 A 定量 / B 定性 */
    private final String normType;
    /** 比较符 */
    private final String matchFlag;
    /** 规格值 */
    private final String specValue;
    /** 上限 */
    private final BigDecimal topValue;
    /** 下限 */
    private final BigDecimal downValue;
    /** 实测值(定性) */
    private final String measuredValDeter;
    /** 实测值(定量) */
    private final BigDecimal measuredValRat;

    /**
     * The argument order puts topValue before downValue; CheckProjectCaleFactoryTest passes its
     * topvalue column fourth and its downvalue column fifth to match.
     */
    public CheckProjectCaleModel(String normType, String matchFlag, String specValue, BigDecimal topValue,
            BigDecimal downValue, String measuredValDeter, BigDecimal measuredValRat) {
        this.normType = normType;
        this.matchFlag = matchFlag;
        this.specValue = specValue;
        this.topValue = topValue;
        this.downValue = downValue;
        this.measuredValDeter = measuredValDeter;
        this.measuredValRat = measuredValRat;
    }

    public String getMatchFlag() {
        return matchFlag;
    }

    public String getSpecValue() {
        return specValue;
    }

    public BigDecimal getTopValue() {
        return topValue;
    }

    public BigDecimal getDownValue() {
        return downValue;
    }

    public String getMeasuredValDeter() {
        return measuredValDeter;
    }

    public BigDecimal getMeasuredValRat() {
        return measuredValRat;
    }
}
