package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Stand-in for the host platform's data set row: values by column index or name, with typed
 * getters.
 */
public interface Row {

    Object get(int index);

    Object get(String field);

    RowMeta getRowMeta();

    String getString(int index);

    String getString(String field);

    Long getLong(int index);

    Long getLong(String field);

    Integer getInteger(int index);

    Integer getInteger(String field);

    BigDecimal getBigDecimal(int index);

    BigDecimal getBigDecimal(String field);

    Boolean getBoolean(int index);

    Boolean getBoolean(String field);

    Date getDate(int index);

    Date getDate(String field);

    java.sql.Timestamp getTimestamp(String field);

    Double getDouble(String field);
}
