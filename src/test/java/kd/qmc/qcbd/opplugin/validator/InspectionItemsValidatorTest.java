/*
 * Tests the inspection-item validator. The item-split operation refuses data that is already
 * split, not audited, or has at most one entry. Save refuses a bill with more than one entry row.
 * load registers the validator on both operations before each test, and run returns "index
 * message" lines.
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

class InspectionItemsValidatorTest {

    @BeforeEach
    void load() {
        String v = "{validators:['kd.qmc.qcbd.opplugin.validator.InspectionItemsValidator'],type:";
        HostFixture.load("{metadata:{qcbd_inspitems:{operations:{itemsplit:" + v + "'donothing'},save:" + v
            + "'save'}}}}}");
    }

    /**
     * Builds one bill for each JSON string, runs the given operation and keeps only index and
     * message text.
     */
    static List<String> run(String key, String... json) {
        DynamicObject[] b = Arrays.stream(json).map(j -> HostFixture.obj("qcbd_inspitems", j)).toArray(DynamicObject[]::new);
        return HostFixture.run(key, "qcbd_inspitems", b).getAllErrorOrValidateInfo().stream()
            .map(i -> i.getDataEntityIndex() + " " + i.getMessage()).collect(Collectors.toList());
    }

    @Test
    void itemsplitRefusesSplitUnauditedOrSingleEntry() {
        // Bill 0 is split, status A and has one entry, yet gets only the split message. Bill 1 is
        // status A with three entries. Bill 2 is status C with one entry. Bill 3 (status C, two
        // entries) passes.
        assertEquals(Arrays.asList("0 当前数据已拆分，无法再次拆分。", "1 当前数据未审核，不允许拆分。", "2 当前数据的分录数小于等于1，不满足拆分条件。"),
            run("itemsplit", "{split:true,status:'A',itementryqty:1}", "{split:false,status:'A',itementryqty:3}",
                "{split:false,status:'C',itementryqty:1}", "{split:false,status:'C',itementryqty:2}"));
    }

    @Test
    void saveRefusesMoreThanOneEntryRow() {
        // Only the bill with two rows is refused; one row or no entry list passes.
        assertEquals(Arrays.asList("0 不允许录入多行分录。"), run("save", "{entryentity:[{seq:1},{seq:2}]}", "{entryentity:[{seq:1}]}", "{}"));
    }
}
