/*
 * Mutable result of a sampling calculation: the scheme row that matched the quantity, its accept
 * and reject numbers as text, the sample size, and the quantity actually sampled. Every field
 * starts null and is filled through setters. In InspectBillSampleHelperTest the sampled quantity
 * never exceeds the input; for example, quantity 3 with sample size 5 gives 3.
 */
package kd.qmc.qcbd.common.model.inspbill.project;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @ClassName: CkSampleCaleResModel
 * @Description: 抽样计算结果
 */
public class CkSampleCaleResModel {

    /** 所用抽样方案行 */
    private DynamicObject acceptyObj;
    /** 接收数 */
    private String acceptyQty;
    /** 拒收数 */
    private String rejQty;
    /** 样本量 */
    private BigDecimal sampleSize;
    /** 抽样数量 (不超过数量) */
    private BigDecimal rinsQty;

    public DynamicObject getAcceptyObj() {
        return acceptyObj;
    }

    public void setAcceptyObj(DynamicObject acceptyObj) {
        this.acceptyObj = acceptyObj;
    }

    public String getAcceptyQty() {
        return acceptyQty;
    }

    public void setAcceptyQty(String acceptyQty) {
        this.acceptyQty = acceptyQty;
    }

    public String getRejQty() {
        return rejQty;
    }

    public void setRejQty(String rejQty) {
        this.rejQty = rejQty;
    }

    public BigDecimal getSampleSize() {
        return sampleSize;
    }

    public void setSampleSize(BigDecimal sampleSize) {
        this.sampleSize = sampleSize;
    }

    public BigDecimal getRinsQty() {
        return rinsQty;
    }

    public void setRinsQty(BigDecimal rinsQty) {
        this.rinsQty = rinsQty;
    }
}
