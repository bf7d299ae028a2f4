package kd.qmc.qcbd.business.commonmodel.inspectpro.voluation.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.qmc.qcbd.business.commonmodel.inspectpro.voluation.InspproVoluationKeyModel;

/**
 * 检验单据的检验方案赋值
 */
public class InspectProVoluationInspect {

    /**
     * Fills the row fields the key model names from the scheme's inspdept, inspector, inspectstd,
     * sampscheme and wsrule, each only where the row's field is empty.
     */
    public void voluation(DynamicObject row, DynamicObject scheme, InspproVoluationKeyModel keyModel) {
        // No scheme was found for the row, so it keeps what it has.
        if (scheme == null) {
            return;
        }
        setIfEmpty(row, keyModel.getInspectDeptKey(), scheme.get("inspdept"));
        setIfEmpty(row, keyModel.getInspectUserKey(), scheme.get("inspector"));
        setIfEmpty(row, keyModel.getInspectStdKey(), scheme.get("inspectstd"));
        setIfEmpty(row, keyModel.getInspectSampKey(), scheme.get("sampscheme"));
        setIfEmpty(row, keyModel.getInspectWsKey(), scheme.get("wsrule"));
    }

    private static void setIfEmpty(DynamicObject row, String key, Object value) {
        // A value already on the row wins over the scheme. A null scheme value never clears a
        // field.
        if (value == null || row.get(key) != null) {
            return;
        }
        row.set(key, value);
    }
}
