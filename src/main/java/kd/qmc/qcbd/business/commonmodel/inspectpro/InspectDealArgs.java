/*
 * Carries one bill's inputs for scheme matching: the bill, the object that writes scheme values
 * onto rows, the key model naming the entry and target fields, the entry row indexes to match, and
 * the drawNow switch. InspectProMatchHelper reads all of these except the scene and the creation
 * type, which are only set here. The key model and the row index set are created once and returned
 * by reference, so callers fill them through the getters before matching runs.
 */
package kd.qmc.qcbd.business.commonmodel.inspectpro;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.qmc.qcbd.business.commonmodel.inspectpro.voluation.InspproVoluationKeyModel;
import kd.qmc.qcbd.business.commonmodel.inspectpro.voluation.impl.InspectProVoluationInspect;

/**
 * 检验方案匹配参数
 */
public class InspectDealArgs {

    /**
     * 赋值场景
     */
    public enum VOLUSTIONSCENE {
        OPERATE
    }

    /**
     * 单据创建方式
     */
    public enum BILLCRETYPE {
        IMPORT, API
    }

    private DynamicObject billData;

    private InspectProVoluationInspect factory;

    private VOLUSTIONSCENE volustionScene;

    private BILLCRETYPE billCreType;

    /**
     * Final and never replaced; callers set its keys on the instance that getVoluationKeyModel
     * returns.
     */
    private final InspproVoluationKeyModel voluationKeyModel = new InspproVoluationKeyModel();

    /**
     * 需要匹配的分录行索引
     */
    private final Set<Integer> rowIndexSet = new LinkedHashSet<>(16);

    /**
     * Matching runs only when this is Boolean.TRUE, so a null set here acts like FALSE.
     */
    private Boolean drawNow = Boolean.FALSE;

    public DynamicObject getBillData() {
        return billData;
    }

    public void setBillData(DynamicObject billData) {
        this.billData = billData;
    }

    public InspectProVoluationInspect getFactory() {
        return factory;
    }

    public void setFactory(InspectProVoluationInspect factory) {
        this.factory = factory;
    }

    public void setVolustionScene(VOLUSTIONSCENE volustionScene) {
        this.volustionScene = volustionScene;
    }

    public void setBillCreType(BILLCRETYPE billCreType) {
        this.billCreType = billCreType;
    }

    public InspproVoluationKeyModel getVoluationKeyModel() {
        return voluationKeyModel;
    }

    public Set<Integer> getRowIndexSet() {
        return rowIndexSet;
    }

    public Boolean getDrawNow() {
        return drawNow;
    }

    public void setDrawNow(Boolean drawNow) {
        this.drawNow = drawNow;
    }
}
