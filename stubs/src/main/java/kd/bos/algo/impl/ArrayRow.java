package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * Stand-in for the host platform's data set row: the values of one row in column order.
 */
public class ArrayRow implements Row {

    private final RowMeta rowMeta;
    private final Object[] values;

    public ArrayRow(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public Object[] values() {
        return values;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String field) {
        return values[rowMeta.getFieldIndex(field)];
    }

    private static Object as(Object v, Class<?> type) {
        return DynamicSimpleProperty.convert(v, type);
    }

    @Override
    public String getString(int index) {
        Object v = get(index);
        return v == null ? null : (String) as(v, String.class);
    }

    @Override
    public String getString(String field) {
        return getString(rowMeta.getFieldIndex(field));
    }

    @Override
    public Long getLong(int index) {
        Object v = get(index);
        return v == null ? null : (Long) as(v, Long.class);
    }

    @Override
    public Long getLong(String field) {
        return getLong(rowMeta.getFieldIndex(field));
    }

    @Override
    public Integer getInteger(int index) {
        Object v = get(index);
        return v == null ? null : (Integer) as(v, Integer.class);
    }

    @Override
    public Integer getInteger(String field) {
        return getInteger(rowMeta.getFieldIndex(field));
    }

    @Override
    public BigDecimal getBigDecimal(int index) {
        Object v = get(index);
        return v == null ? null : (BigDecimal) as(v, BigDecimal.class);
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return getBigDecimal(rowMeta.getFieldIndex(field));
    }

    @Override
    public Boolean getBoolean(int index) {
        Object v = get(index);
        return v == null ? null : (Boolean) as(v, Boolean.class);
    }

    @Override
    public Boolean getBoolean(String field) {
        return getBoolean(rowMeta.getFieldIndex(field));
    }

    @Override
    public Date getDate(int index) {
        Object v = get(index);
        return v == null ? null : (Date) as(v, Date.class);
    }

    @Override
    public Date getDate(String field) {
        return getDate(rowMeta.getFieldIndex(field));
    }

    @Override
    public Timestamp getTimestamp(String field) {
        Date d = getDate(field);
        return d == null || d instanceof Timestamp ? (Timestamp) d : new Timestamp(d.getTime());
    }

    @Override
    public Double getDouble(String field) {
        Object v = get(field);
        return v == null ? null : ((Number) as(v, BigDecimal.class)).doubleValue();
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
