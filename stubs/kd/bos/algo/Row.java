// Stand-in for the host platform (kd.bos): a row of a DataSet; typed getters give null for null values.
package kd.bos.algo;

import java.math.BigDecimal;

public interface Row {
    Object get(String field);

    String getString(String field);

    Long getLong(String field);

    Integer getInteger(String field);

    BigDecimal getBigDecimal(String field);

    Boolean getBoolean(String field);
}
