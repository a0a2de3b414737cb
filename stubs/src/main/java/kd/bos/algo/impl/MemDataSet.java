package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Stand-in for the host platform's data set: rows held in memory, read through a cursor. Derived
 * data sets (select, join, group by, ...) are built from the rows not read yet.
 */
public class MemDataSet implements DataSet {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int cursor;

    public MemDataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    private List<Object[]> rest() {
        return rows.subList(cursor, rows.size());
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new ArrayRow(rowMeta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(rowMeta, new ArrayList<>(rest()));
    }

    /** Splits "name alias" / "name as alias" into name and alias. */
    static String[] nameAndAlias(String expr) {
        String s = expr.trim();
        String[] parts = s.split("\\s+");
        if (parts.length == 3 && "as".equalsIgnoreCase(parts[1])) {
            return new String[]{parts[0], parts[2]};
        }
        if (parts.length == 2) {
            return new String[]{parts[0], parts[1]};
        }
        return new String[]{s, s};
    }

    @Override
    public DataSet select(String... fields) {
        int[] idx = new int[fields.length];
        Field[] out = new Field[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String[] na = nameAndAlias(fields[i]);
            idx[i] = rowMeta.getFieldIndex(na[0]);
            out[i] = new Field(na[1], rowMeta.getField(idx[i]).getDataType());
        }
        List<Object[]> result = new ArrayList<>();
        for (Object[] row : rest()) {
            Object[] r = new Object[idx.length];
            for (int i = 0; i < idx.length; i++) {
                r[i] = row[idx[i]];
            }
            result.add(r);
        }
        cursor = rows.size();
        return new MemDataSet(new RowMeta(out), result);
    }

    @Override
    public JoinDataSet join(DataSet other) {
        return new Join(this, (MemDataSet) other, false);
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        return new Join(this, (MemDataSet) other, true);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupBy(this, fields == null ? new String[0] : fields);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compareValues(Object a, Object b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    static boolean sameValue(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return compareValues(a, b) == 0;
        }
        if (a instanceof java.util.Date && b instanceof java.util.Date) {
            return ((java.util.Date) a).getTime() == ((java.util.Date) b).getTime();
        }
        return Objects.equals(a, b);
    }

    // ---- join ----

    private static final class Join implements JoinDataSet {
        private final MemDataSet left;
        private final MemDataSet right;
        private final boolean leftJoin;
        private final List<int[]> keys = new ArrayList<>();
        private final List<int[]> columns = new ArrayList<>();
        private final List<String> names = new ArrayList<>();

        Join(MemDataSet left, MemDataSet right, boolean leftJoin) {
            this.left = left;
            this.right = right;
            this.leftJoin = leftJoin;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            keys.add(new int[]{left.rowMeta.getFieldIndex(leftField), right.rowMeta.getFieldIndex(rightField)});
            return this;
        }

        private void add(int side, String expr) {
            String[] na = nameAndAlias(expr);
            MemDataSet ds = side == 0 ? left : right;
            columns.add(new int[]{side, ds.rowMeta.getFieldIndex(na[0])});
            names.add(na[1]);
        }

        @Override
        public JoinDataSet select(String[] fields) {
            for (String f : fields) {
                String name = nameAndAlias(f)[0];
                add(left.rowMeta.getFieldIndex(name, false) >= 0 ? 0 : 1, f);
            }
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            for (String f : leftFields) {
                add(0, f);
            }
            for (String f : rightFields) {
                add(1, f);
            }
            return this;
        }

        @Override
        public DataSet finish() {
            if (columns.isEmpty()) {
                for (Field f : left.rowMeta.getFields()) {
                    add(0, f.getName());
                }
                for (Field f : right.rowMeta.getFields()) {
                    add(1, f.getName());
                }
            }
            Field[] out = new Field[columns.size()];
            for (int i = 0; i < out.length; i++) {
                int[] c = columns.get(i);
                RowMeta meta = c[0] == 0 ? left.rowMeta : right.rowMeta;
                out[i] = new Field(names.get(i), meta.getField(c[1]).getDataType());
            }
            List<Object[]> leftRows = new ArrayList<>(left.rest());
            List<Object[]> rightRows = new ArrayList<>(right.rest());
            left.close();
            right.close();
            List<Object[]> result = new ArrayList<>();
            for (Object[] l : leftRows) {
                boolean matched = false;
                for (int j = 0; j < rightRows.size(); j++) {
                    Object[] r = rightRows.get(j);
                    if (matches(l, r)) {
                        matched = true;
                        result.add(combine(l, r));
                    }
                }
                if (!matched && leftJoin) {
                    result.add(combine(l, null));
                }
            }
            return new MemDataSet(new RowMeta(out), result);
        }

        private boolean matches(Object[] l, Object[] r) {
            for (int[] k : keys) {
                if (l[k[0]] == null || r[k[1]] == null || !sameValue(l[k[0]], r[k[1]])) {
                    return false;
                }
            }
            return true;
        }

        private Object[] combine(Object[] l, Object[] r) {
            Object[] out = new Object[columns.size()];
            for (int i = 0; i < out.length; i++) {
                int[] c = columns.get(i);
                Object[] src = c[0] == 0 ? l : r;
                out[i] = src == null ? null : src[c[1]];
            }
            return out;
        }
    }

    // ---- group by ----

    private static final class GroupBy implements GroupbyDataSet {
        private final MemDataSet source;
        private final String[] groupFields;
        private final List<String[]> aggregates = new ArrayList<>();

        GroupBy(MemDataSet source, String[] groupFields) {
            this.source = source;
            this.groupFields = groupFields;
        }

        private GroupbyDataSet agg(String kind, String field, String alias) {
            aggregates.add(new String[]{kind, field, alias});
            return this;
        }

        @Override
        public GroupbyDataSet max(String field) {
            return agg("max", field, field);
        }

        @Override
        public DataSet finish() {
            RowMeta meta = source.rowMeta;
            int[] gi = new int[groupFields.length];
            List<Field> out = new ArrayList<>();
            for (int i = 0; i < groupFields.length; i++) {
                gi[i] = meta.getFieldIndex(groupFields[i]);
                out.add(new Field(groupFields[i], meta.getField(gi[i]).getDataType()));
            }
            int[] ai = new int[aggregates.size()];
            for (int i = 0; i < ai.length; i++) {
                String[] a = aggregates.get(i);
                ai[i] = a[1] == null ? -1 : meta.getFieldIndex(a[1]);
                DataType t = "count".equals(a[0]) ? DataType.LongType
                        : "sum".equals(a[0]) ? DataType.BigDecimalType : meta.getField(ai[i]).getDataType();
                out.add(new Field(a[2], t));
            }
            Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
            for (Object[] row : source.rest()) {
                List<Object> key = new ArrayList<>(gi.length);
                for (int g : gi) {
                    key.add(row[g] instanceof BigDecimal ? ((BigDecimal) row[g]).stripTrailingZeros() : row[g]);
                }
                Object[] acc = groups.get(key);
                if (acc == null) {
                    acc = new Object[gi.length + ai.length];
                    for (int i = 0; i < gi.length; i++) {
                        acc[i] = row[gi[i]];
                    }
                    groups.put(key, acc);
                }
                for (int i = 0; i < ai.length; i++) {
                    String kind = aggregates.get(i)[0];
                    int slot = gi.length + i;
                    Object v = ai[i] < 0 ? null : row[ai[i]];
                    switch (kind) {
                        case "count":
                            acc[slot] = acc[slot] == null ? 1L : (Long) acc[slot] + 1L;
                            break;
                        case "sum":
                            BigDecimal base = acc[slot] == null ? BigDecimal.ZERO : (BigDecimal) acc[slot];
                            acc[slot] = v == null ? base : base.add(new BigDecimal(v.toString()));
                            break;
                        case "max":
                            if (v != null && (acc[slot] == null || compareValues(v, acc[slot]) > 0)) {
                                acc[slot] = v;
                            }
                            break;
                        default:
                            if (v != null && (acc[slot] == null || compareValues(v, acc[slot]) < 0)) {
                                acc[slot] = v;
                            }
                            break;
                    }
                }
            }
            source.close();
            return new MemDataSet(new RowMeta(out.toArray(new Field[0])), new ArrayList<>(groups.values()));
        }
    }

    /** Data set of the given rows (for helpers building one from query results). */
    public static MemDataSet of(String[] names, DataType[] types, List<Object[]> rows) {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], types[i]);
        }
        return new MemDataSet(new RowMeta(fields), rows);
    }
}
