package kd.bos.algo;

import java.math.BigDecimal;

/**
 * Stand-in for the host platform's data set row: values by column index or name, with typed
 * getters.
 */
public interface Row {

    Object get(int index);

    Object get(String field);

    String getString(String field);

    Long getLong(int index);

    Long getLong(String field);

    Integer getInteger(String field);

    BigDecimal getBigDecimal(String field);

    Boolean getBoolean(String field);
}
