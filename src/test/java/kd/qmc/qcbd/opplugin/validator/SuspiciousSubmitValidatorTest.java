/*
 * Tests the submit check on suspicious-part entries. An entry is refused when it matches a stored
 * entry of a bill in the same creating org whose status is not A, or an earlier entry of the same
 * batch. The cases vary material, supplier, manufacturer, batch and serial number, and a change to
 * any one of them avoids the match. Bills in status B or C are not checked, and their entries do
 * not count against later bills.
 */
package kd.qmc.qcbd.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.qmc.qcbd.HostFixture;

class SuspiciousSubmitValidatorTest {
    /**
     * Suffix after the row number; each expected message adds the text before it and the row.
     */
    static final String MSG = "行：该创建组织下已存在相同的数据，请修改后重新提交。";

    /** An entry of material Mm, supplier 5, serial S1 unless the extra fields say otherwise. */
    static String e(int m, String extra) {
        // extra is appended after the defaults, so a repeated field changes that default.
        return "{material:{id:" + m + ",number:'M" + m + "'},supplier:{id:5},manufacturer:'X',batchno:'B1',serialno:'S1'"
            + extra + "}";
    }

    static String bill(String head, String... rows) {
        return "{createorg:{id:100}," + head + ",entryentity:[" + String.join(",", rows) + "]}";
    }

    @BeforeEach
    void load() {
        // The stored bill with material 1 has status B, and the stored bill with material 2 has
        // status A.
        HostFixture.load("{metadata:{qcbd_suspicious:{operations:{submit:{type:'submit',validators:["
            + "'kd.qmc.qcbd.opplugin.validator.SuspiciousSubmitValidator']}}}},data:{qcbd_suspicious:["
            + bill("status:'B'", e(1, "")) + "," + bill("status:'A'", e(2, "")) + "]}}");
    }

    static List<String> submit(String... bills) {
        DynamicObject[] b = Arrays.stream(bills).map(j -> HostFixture.obj("qcbd_suspicious", j)).toArray(DynamicObject[]::new);
        return HostFixture.run("submit", "qcbd_suspicious", b).getAllErrorOrValidateInfo().stream()
            .map(i -> i.getDataEntityIndex() + " " + i.getMessage()).collect(Collectors.toList());
    }

    @Test
    void submitRefusesEntryOfStoredRecordNotInStatusA() {
        // Row 1 matches the stored status-B entry and is refused. Row 2 matches only the status-A
        // entry. Bill 1 uses org 101, so it passes.
        assertEquals(Arrays.asList("0 可疑件信息第1" + MSG),
            submit(bill("status:'A'", e(1, ""), e(2, "")), bill("status:'A',createorg:{id:101}", e(1, ""))));
    }

    @Test
    void duplicatesWithinTheBatchAreRefused() {
        // Bill 0 row 2 repeats row 1; rows 3 and 4 change serial and batch. Bill 1 row 2 repeats
        // bill 0 row 1; rows 1 and 3 change supplier and manufacturer.
        assertEquals(Arrays.asList("0 可疑件信息第2" + MSG, "1 可疑件信息第2" + MSG),
            submit(bill("status:'A'", e(3, ""), e(3, ""), e(3, ",serialno:'S2'"), e(3, ",batchno:'B2'")),
                bill("status:'A'", e(3, ",supplier:{id:6}"), e(3, ""), e(3, ",manufacturer:'Y'"))));
    }

    @Test
    void billInStatusBOrCIsSkippedAndLaterBillsChecked() {
        // Bill 0 (status B) and bill 1 (status C) get no message. Bill 2 row 1 matches the stored
        // status-B entry. Bill 2 row 2 repeats bill 1's entry but passes, because skipped bills
        // add nothing to the batch.
        assertEquals(Arrays.asList("2 可疑件信息第1" + MSG),
            submit(bill("status:'B'", e(1, "")), bill("status:'C'", e(4, "")), bill("status:'A'", e(1, ""), e(4, ""))));
    }
}
