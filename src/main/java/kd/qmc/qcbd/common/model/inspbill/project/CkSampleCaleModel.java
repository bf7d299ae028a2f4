package kd.qmc.qcbd.common.model.inspbill.project;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @ClassName: CkSampleCaleModel
 * @Description: 抽样计算参数
 */
public class CkSampleCaleModel {

    /** 抽样方案 */
    private DynamicObject sampeSchemObj;
    /** 数量 */
    private final BigDecimal qty;
    /** 取整规则 (RoundingMode 名) */
    private final String rule;

    /**
     * sampScheme may be null. It is the only value that can be replaced later, through
     * setSampeSchemObj. qty and rule are fixed here.
     */
    public CkSampleCaleModel(DynamicObject sampScheme, BigDecimal qty, DynamicObject unit, String rule) {
        this.sampeSchemObj = sampScheme;
        this.qty = qty;
        this.rule = rule;
    }

    /**
     * The scheme in use: the constructor's, or the last one set.
     */
    public DynamicObject getSampeSchemObj() {
        return sampeSchemObj;
    }

    public void setSampeSchemObj(DynamicObject sampeSchemObj) {
        this.sampeSchemObj = sampeSchemObj;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public String getRule() {
        return rule;
    }
}
