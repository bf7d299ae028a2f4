/*
 * Checks that CheckProjectCaleFactory hands out a strategy for each comparator of standard type A
 * (quantitative) and for the = and ≠ comparators of type B (qualitative). Each strategy's
 * judgmentResultMain must return "Y", "N" or an empty result for the given values. Comparator and
 * type pairs the factory does not support must yield null.
 */
package kd.qmc.qcbd.business.inspbill.project;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.qmc.qcbd.common.model.inspbill.project.CheckProjectCaleModel;

class CheckProjectCaleFactoryTest {

    private static BigDecimal dec(String v) {
        // An empty column stands for a missing bound or a missing measured number.
        return v.isEmpty() ? null : new BigDecimal(v);
    }

    @Test
    void eachComparatorOfBothStrategiesJudgesItsValue() {
        // normtype|matchflag|specvalue|downvalue|topvalue|measured text|measured number|expected
        String[] cases = {"A|[ ]||9.5|10.5||9.5|Y", "A|[ ]||9.5|10.5||10.5|Y", "A|[ ]||9.5|10.5||9.4|N",
            "A|[ ]||9.5|10.5||10.6|N", "A|( )||9.5|10.5||9.5|N", "A|( )||9.5|10.5||10|Y", "A|( )||9.5|10.5||10.5|N",
            "A|[ )||9.5|10.5||9.5|Y", "A|[ )||9.5|10.5||10.5|N", "A|( ]||9.5|10.5||9.5|N", "A|( ]||9.5|10.5||10.5|Y",
            "A|[ ]||||||", "A|[ ]||9.5|10.5|||", "A|<|10||||9|Y", "A|<|10||||10|N", "A|<=|10||||10|Y",
            "A|<=|10||||10.1|N", "A|>|10||||10|N", "A|>|10||||11|Y", "A|>=|10||||10|Y", "A|>=|10||||9.9|N",
            "A|=|10||||10.00|Y", "A|=|10||||10.1|N", "A|≠|10||||10|N", "A|≠|10||||11|Y", "A|=|abc||||10|",
            "A|>|||||10|", "B|=|合格|||合格||Y", "B|=|合格|||不合格||N", "B|≠|合格|||合格||N", "B|≠|合格|||不合格||Y",
            "B|=|合格|||||", "B|=|10|||10.0|10|N"};
        CheckProjectCaleFactory factory = CheckProjectCaleFactory.getInstance();
        for (String c : cases) {
            String[] p = c.split("\\|", -1);
            // The factory takes the comparator first and the standard type second.
            ICheckProjectCaleStrategy strategy = factory.getCkProjectStrategy(p[1], p[0]);
            // Columns 4 and 3 are passed top-then-down to match the model's constructor order.
            CheckProjectCaleModel m = new CheckProjectCaleModel(p[0], p[1], p[2], dec(p[4]), dec(p[3]), p[5], dec(p[6]));
            // An empty expected column covers missing inputs: a range with no bounds, a
            // non-numeric spec value "abc", or a type B row with no measured text. "B|=|10" with
            // measured text "10.0" expects N, so type B compares text, not numbers.
            assertEquals(p[7], strategy.judgmentResultMain(m), c);
        }
        // Type B has no order or range comparators, "~" and type "C" are unknown, and a null
        // comparator must also give null rather than throw.
        assertNull(factory.getCkProjectStrategy("<", "B"));
        assertNull(factory.getCkProjectStrategy("[ ]", "B"));
        assertNull(factory.getCkProjectStrategy("~", "A"));
        assertNull(factory.getCkProjectStrategy("=", "C"));
        assertNull(factory.getCkProjectStrategy(null, "A"));
    }
}
