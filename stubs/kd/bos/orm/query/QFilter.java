// Stand-in for the host platform (kd.bos): a query filter ("=", "!=", "in") with and-parts.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "" : cp.trim().toLowerCase();
        // Only "=", "!=" and "in" (in any case, with spaces trimmed) are accepted here, and any
        // other compare throws IllegalArgumentException; the platform's QFilter also takes
        // compares such as ">", "<" and "like".
        if (!"=".equals(this.cp) && !"!=".equals(this.cp) && !"in".equals(this.cp)) {
            throw new IllegalArgumentException("unsupported compare: " + cp);
        }
        this.value = value;
    }

    /** Adds a filter that must hold too; returns this. */
    public QFilter and(QFilter filter) {
        if (filter != null) {
            ands.add(filter);
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** For the store: the property paths this filter and its and-parts read. */
    public List<String> getProperties() {
        List<String> out = new ArrayList<>();
        out.add(property);
        for (QFilter f : ands) {
            out.addAll(f.getProperties());
        }
        return out;
    }

    /** For the store: whether the values given by property path satisfy this filter and its and-parts. */
    public boolean test(Function<String, Object> valueOf) {
        Object actual = valueOf.apply(property);
        boolean hit;
        if ("in".equals(cp)) {
            hit = false;
            for (Object v : items(value)) {
                if (eq(actual, v)) {
                    hit = true;
                    break;
                }
            }
        } else {
            hit = eq(actual, value) == "=".equals(cp);
        }
        if (!hit) {
            return false;
        }
        for (QFilter f : ands) {
            if (!f.test(valueOf)) {
                return false;
            }
        }
        return true;
    }

    private static Collection<?> items(Object v) {
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        if (v != null && v.getClass().isArray()) {
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) {
                out.add(Array.get(v, i));
            }
            return out;
        }
        return Collections.singletonList(v);
    }

    /** Base data by id, booleans as "1"/"0", numbers by value, the rest as text; null equals only null. */
    private static boolean eq(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a instanceof Boolean || b instanceof Boolean) {
            return flag(a).equals(flag(b));
        }
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = decimal(a);
            BigDecimal y = decimal(b);
            if (x != null && y != null) {
                return x.compareTo(y) == 0;
            }
        }
        return a.toString().equals(b.toString());
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v;
    }

    private static String flag(Object v) {
        if (v == null || Boolean.FALSE.equals(v)) {
            return "0";
        }
        if (Boolean.TRUE.equals(v)) {
            return "1";
        }
        String s = v.toString().trim();
        if ("true".equalsIgnoreCase(s) || "1".equals(s)) {
            return "1";
        }
        return "false".equalsIgnoreCase(s) || "0".equals(s) || s.isEmpty() ? "0" : s;
    }

    private static BigDecimal decimal(Object v) {
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
