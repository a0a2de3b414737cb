package kd.bos.algo.impl;

import java.math.BigDecimal;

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

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String field) {
        return values[rowMeta.getFieldIndex(field)];
    }

    private Object as(String field, Class<?> type) {
        Object v = get(field);
        return v == null ? null : DynamicSimpleProperty.convert(v, type);
    }

    @Override
    public String getString(String field) {
        return (String) as(field, String.class);
    }

    @Override
    public Long getLong(int index) {
        Object v = get(index);
        return v == null ? null : (Long) DynamicSimpleProperty.convert(v, Long.class);
    }

    @Override
    public Long getLong(String field) {
        return (Long) as(field, Long.class);
    }

    @Override
    public Integer getInteger(String field) {
        return (Integer) as(field, Integer.class);
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return (BigDecimal) as(field, BigDecimal.class);
    }

    @Override
    public Boolean getBoolean(String field) {
        return (Boolean) as(field, Boolean.class);
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
