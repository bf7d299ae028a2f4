/*
 * Judges a numeric measured value. The four interval comparators test it against the down and top
 * values, and all other comparators test it against the spec value parsed with
 * BigDecimalUtil.toBigDecimal. The outcome is Y, N, or "" when it cannot be decided.
 */
package kd.qmc.qcbd.business.inspbill.project;

import java.math.BigDecimal;

import kd.qmc.qcbd.common.model.inspbill.project.CheckProjectCaleModel;
import kd.qmc.qcbd.common.util.BigDecimalUtil;

/**
 * 定量判定：实测值与上下限（区间比较符）或标准值（其余比较符）比较
 */
public class QuantitativeCheckStrategy implements ICheckProjectCaleStrategy {

    static final String[] COMPARISON = new String[] {"[ ]", "( )", "[ )", "( ]", "<", "<=", ">", ">=", "=", "≠"};

    @Override
    public String judgmentResultMain(CheckProjectCaleModel model) {
        BigDecimal value = model.getMeasuredValRat();
        String matchFlag = model.getMatchFlag();
        // A missing measured value returns "" before the comparator is read.
        if (value == null) {
            return "";
        }
        Boolean qualified;
        switch (matchFlag) {
            case "[ ]":
            case "( )":
            case "[ )":
            case "( ]":
                qualified = inRange(matchFlag, value, model.getDownValue(), model.getTopValue());
                break;
            default:
                qualified = compare(matchFlag, value, BigDecimalUtil.toBigDecimal(model.getSpecValue()));
                break;
        }
        // A null outcome comes from a missing spec value or from a comparator that is not listed.
        if (qualified == null) {
            return "";
        }
        return qualified ? "Y" : "N";
    }

    private static Boolean inRange(String matchFlag, BigDecimal value, BigDecimal down, BigDecimal top) {
        int toDown = value.compareTo(down);
        int toTop = value.compareTo(top);
        // A bracket includes its bound and a parenthesis excludes it: with down 1 and top 5, the
        // value 5 passes "[ ]" and "( ]" but fails "[ )" and "( )".
        boolean downOk = matchFlag.startsWith("[") ? toDown >= 0 : toDown > 0;
        boolean topOk = matchFlag.endsWith("]") ? toTop <= 0 : toTop < 0;
        return downOk && topOk;
    }

    private static Boolean compare(String matchFlag, BigDecimal value, BigDecimal spec) {
        if (spec == null) {
            return null;
        }
        // compareTo ignores scale, so 2.0 and 2.00 count as equal for = and as not different for
        // ≠.
        int cmp = value.compareTo(spec);
        switch (matchFlag) {
            case "<":
                return cmp < 0;
            case "<=":
                return cmp <= 0;
            case ">":
                return cmp > 0;
            case ">=":
                return cmp >= 0;
            case "=":
                return cmp == 0;
            case "≠":
                return cmp != 0;
            default:
                return null;
        }
    }
}
