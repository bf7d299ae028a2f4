/*
 * Tests the route validator on submit. It checks head fields, sequence entries, operation numbers,
 * and that no two main routes, or two substitute routes, share a key within the batch or with
 * stored routes of the same org in certain statuses. r builds a valid main route that each case
 * changes, and submit reloads the store before each run. The static result keeps the last run so
 * that tests can check success counts.
 */
package kd.qmc.qcbd.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.qmc.qcbd.HostFixture;

class QmcRouteValidatorTest {
    /**
     * One valid operation of sequence 1 with operation number 10; cases copy it with text
     * replaced.
     */
    static final String OP = "{parent:'1',operationno:'10',workcenter:{id:900},productionorg:{id:100},operationdesc:'车削',"
        + "oprctrlstrategy:{id:910},basebatchqty:1,headqty:1,headunit:{id:40},operationqty:1,operationunit:{id:40}}";
    /**
     * Prefix that makes a route a substitute route; the caller closes the material id.
     */
    static final String SUB = "ismainprocess:false,material:{id:";

    /** A valid main route of material 200, changed by the extra fields. */
    static String r(String extra) {
        // The extra fields come after the defaults, so a field named again changes that default.
        return "{origin:'o',createorg:{id:100},number:'R',name:'R',processtype:'A',material:{id:200},ismainprocess:true,"
            + "routereplace:{id:70},entryentity:[{processseq:'1',processseqname:'主'}],processentry:[" + OP + "]," + extra + "}";
    }

    static OperationResult result;

    static List<String> submit(String key, String stored, String... bills) {
        String v = "{validators:['kd.qmc.qcbd.opplugin.validator.QmcRouteValidator'],type:";
        // Each call reloads metadata and the stored routes, so no state from an earlier call
        // carries over.
        HostFixture.load("{metadata:{qcbd_route:{operations:{submit:" + v + "'submit'},save:" + v + "'save'}}}},data:{qcbd_route:["
            + stored + "]}}");
        DynamicObject[] b = Arrays.stream(bills).map(j -> HostFixture.obj("qcbd_route", r(j))).toArray(DynamicObject[]::new);
        result = HostFixture.run(key, "qcbd_route", b);
        return result.getAllErrorOrValidateInfo().stream().map(i -> i.getDataEntityIndex() + " " + i.getMessage())
            .collect(Collectors.toList());
    }

    @Test
    void submitChecksHeadSequencesAndOperations() {
        // Bill 0 blanks the number. Bill 1's second sequence has input 10 below output 20, and
        // references operation 20, which sequence 1 lacks. Bill 2 has operation number "abc". Bill
        // 3 repeats the default name and is the one success. Bill 4 has a sequence with no fields.
        // Bill 5 has an operation with no number.
        String[] bills = {"number:''", "entryentity:[{processseq:'1',processseqname:'主'},{processseq:'2',processseqname:'副',"
            + "reference:'1',relation:'A',input:'10',output:'20'}],processentry:[" + OP + "," + OP.replace("'1'", "'2'") + "]",
            "processentry:[" + OP.replace("'10'", "'abc'") + "]", "name:'R'", "entryentity:[{processseqname:'主'}],material:{id:201}",
            "processentry:[" + OP.replace("operationno:'10',", "") + "],material:{id:202}"};
        assertEquals(Arrays.asList("0 工艺路线编码不能为空。", "1 工序序列分录序列[2],转入工序不能小于转出工序。",
            "1 工序序列[2]的参照序列[1]中工序[20]不存在，请修改转出工序。", "2 工序序列“1”下工序“abc”工序号不合法，请输入5位以内的正整数。",
            "4 工序序列分录序列号不能为空。", "4 工序序列分录序列[null],参照不能为空。", "4 工序序列分录序列[null],并行关系不能为空。",
            "4 工序序列分录序列[null],转入工序不能为空。", "4 工序序列分录序列[null],转出工序不能为空。",
            "4 工序序列分录序列[null]，至少需要录入一条工序。", "4 工序序列[1]不存在。", "5 工序序列“1”下工序“null”工序号不合法，请输入5位以内的正整数。"),
            submit("submit", "", bills));
        assertEquals(1, result.getSuccessPkIds().size());
        // Save reports nothing for the same bills, so these checks belong to submit.
        assertEquals(Arrays.asList(), submit("save", "", bills));
    }

    @Test
    void batchDuplicatesOfMainAndSubstituteRoutesAreRefused() {
        // Bills 0 and 1 are substitutes of material 200 with replace 70, so the later one is
        // refused. Bills 2 and 3 are main routes of material 200, so index 3 is refused. A
        // different version, a different auxiliary property, or replace 71 avoids a clash.
        assertEquals(Arrays.asList("3 工艺类型“物料”本次已存在相同物料、辅助属性、版本号的主工艺路线。",
            "1 工艺类型“物料”本次已存在相同物料、辅助属性、替代号、版本号的替代工艺路线。"),
            submit("submit", "", SUB + "200}", SUB + "200}", "number:'M'", "number:'M'", "routeversion:{id:1,name:'V2'}",
                "auxproperty:{id:3}", SUB + "200},routereplace:{id:71}"));
    }

    @Test
    void storedDuplicatesInOrgAndStatusAreRefused() {
        // Stored: 5 is a main route of 201 (status C). 6 is a substitute of 202 (status B). 7 is
        // 205 under org 101. 8 is 206 in status D.
        String stored = r("id:5,status:'C',material:{id:201}") + "," + r("id:6,status:'B'," + SUB + "202}") + ","
            + r("id:7,status:'C',createorg:{id:101},material:{id:205}") + "," + r("id:8,status:'D',material:{id:206}");
        // Bill 0 clashes with stored 5 and bill 1 with stored 6. Bill 2 differs by org from 7.
        // Bill 3 is a substitute, unlike main route 5. Bill 4 is stored 5 itself. Bill 5 meets
        // only the status-D route.
        assertEquals(Arrays.asList("0 工艺类型“物料”已存在相同物料、辅助属性、版本号的主工艺路线。",
            "1 工艺类型“物料”已存在相同物料、辅助属性、替代号、版本号的替代工艺路线。"),
            submit("submit", stored, "material:{id:201}", SUB + "202}", "material:{id:205}", SUB + "201}",
                "id:5,material:{id:201}", "material:{id:206}"));
    }

    @Test
    void blankOriginRouteStoresNoKey() {
        // A route with a blank origin and no replace, for material 210.
        String blank = "origin:'',material:{id:210},routereplace:null";
        // In either order the two routes of material 210 do not clash, so the blank-origin route
        // leaves no key for later bills.
        assertEquals(Arrays.asList(), submit("submit", "", blank, "material:{id:211}", "material:{id:210}"));
        assertEquals(Arrays.asList(), submit("submit", "", "material:{id:211}", blank, "material:{id:210}"));
        // All three routes of the second run succeed.
        assertEquals(3, result.getSuccessPkIds().size());
    }
}
