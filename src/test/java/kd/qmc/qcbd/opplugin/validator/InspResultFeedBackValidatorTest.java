/*
 * Tests the check for manual handling of inspection-result feedback logs. A log with status U is
 * refused, and a processing log is refused until a wait has passed since its processing start,
 * with the remaining seconds in the message. The ages set here put that wait at 300 seconds.
 */
package kd.qmc.qcbd.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.qmc.qcbd.HostFixture;

class InspResultFeedBackValidatorTest {

    @Test
    void refusesInvalidAndStillProcessingRecords() {
        HostFixture.load("{'metadata':{'qcbd_inspres_poclog':{'operations':{'dealmanual':{'type':'save',"
            + "'validators':['kd.qmc.qcbd.opplugin.validator.InspResultFeedBackValidator']}}}}}");
        // The lowercase "p" shows that status is matched regardless of case.
        String[] status = {"U", "P", "p", "P", "P", "F"};
        // Seconds before now for each log's processing start; -1 leaves the start date unset.
        int[] ago = {0, 100, 290, 310, -1, 0};
        DynamicObject[] logs = new DynamicObject[6];
        long now = System.currentTimeMillis();
        for (int i = 0; i < 6; i++) {
            logs[i] = HostFixture.obj("qcbd_inspres_poclog", "{'id':" + (i + 1) + ",'feedback_status':'" + status[i] + "'}");
            if (ago[i] >= 0) {
                // The start date is set after the object is built, and only when an age is given.
                logs[i].set("processstartdate", new Date(now - ago[i] * 1000L));
            }
        }

        OperationResult r = HostFixture.run("dealmanual", "qcbd_inspres_poclog", logs);

        // A TreeMap orders entries by pk, so the expected string does not depend on message order.
        Map<Object, String> m = new TreeMap<>();
        for (OperateErrorInfo i : r.getAllErrorOrValidateInfo()) {
            m.put(i.getPkValue(), i.getLevel() + " " + i.getMessage());
        }
        // Log 2 started 100 s ago: 300-100=200. Log 3 started 290 s ago: 300-290=10. Log 4 (310 s
        // ago), log 5 (no start date) and log 6 (status F) pass.
        assertEquals("{1=Error 不允许手工处理状态为失效的记录。, 2=Error 检验结果处理中，请200秒钟后再试。, 3=Error 检验结果处理中，请10秒钟后再试。}",
            m.toString());
        assertEquals(Arrays.asList(4L, 5L, 6L), r.getSuccessPkIds());
    }
}
