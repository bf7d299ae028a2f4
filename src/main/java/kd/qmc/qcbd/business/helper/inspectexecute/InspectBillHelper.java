/*
 * Helpers for building inspection item rows: copying a standard's entry fields onto an item row,
 * and computing sampling info through InspectBillSampleHelper.
 */
package kd.qmc.qcbd.business.helper.inspectexecute;

import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.qmc.qcbd.common.model.inspbill.project.CkSampleCaleModel;
import kd.qmc.qcbd.common.model.inspbill.project.CkSampleCaleResModel;

/**
 * 检验单据帮助类
 */
public class InspectBillHelper {

    /**
     * 从检验标准分录复制到检验项目行的字段
     */
    private static final String[] STD_PROJECT_FIELDS = new String[] {"inspectionitem", "inspectioncontent",
            "normtype", "matchflag", "specvalue", "topvalue", "downvalue", "projsamp", "isjoininspect"};

    private InspectBillHelper() {
    }

    /**
     * Copies a standard entry row to an item row, with seq and a new uquuid.
     */
    public static void setStandardProjectRow(DynamicObject stdRow, DynamicObject itemRow, int seq) {
        // Values are copied as they are; fields that are not in the list keep their current values
        // on the item row.
        for (String field : STD_PROJECT_FIELDS) {
            itemRow.set(field, stdRow.get(field));
        }
        itemRow.set("seq", seq);
        // A fresh uquuid on each call gives the row a new identity, which measured-value rows
        // point to through projuuid.
        itemRow.set("uquuid", UUID.randomUUID().toString());
    }

    /**
     * 计算抽样信息
     */
    public static CkSampleCaleResModel getSampleInfo(CkSampleCaleModel model) {
        return InspectBillSampleHelper.getSampleInfo(model);
    }
}
