/*
 * Holds the field keys that the scheme-matching code reads and writes. entryKey names the bill
 * entry collection whose rows are matched. The other five name the row fields that receive the
 * scheme's inspdept, inspector, inspectstd, sampscheme and wsrule values in
 * InspectProVoluationInspect. Every key stays null until it is set.
 */
package kd.qmc.qcbd.business.commonmodel.inspectpro.voluation;

/**
 * 检验方案赋值字段标识：单据体及其接收方案值的字段
 */
public class InspproVoluationKeyModel {

    /**
     * Passed to getDynamicObjectCollection on the bill, so it must name an entry of that bill.
     */
    private String entryKey;

    private String inspectDeptKey;

    private String inspectUserKey;

    private String inspectStdKey;

    private String inspectSampKey;

    private String inspectWsKey;

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public String getInspectDeptKey() {
        return inspectDeptKey;
    }

    public void setInspectDeptKey(String inspectDeptKey) {
        this.inspectDeptKey = inspectDeptKey;
    }

    public String getInspectUserKey() {
        return inspectUserKey;
    }

    public void setInspectUserKey(String inspectUserKey) {
        this.inspectUserKey = inspectUserKey;
    }

    public String getInspectStdKey() {
        return inspectStdKey;
    }

    public void setInspectStdKey(String inspectStdKey) {
        this.inspectStdKey = inspectStdKey;
    }

    public String getInspectSampKey() {
        return inspectSampKey;
    }

    public void setInspectSampKey(String inspectSampKey) {
        this.inspectSampKey = inspectSampKey;
    }

    public String getInspectWsKey() {
        return inspectWsKey;
    }

    public void setInspectWsKey(String inspectWsKey) {
        this.inspectWsKey = inspectWsKey;
    }
}
