package kd.bos.algo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the host platform's data set row layout: the columns in order, found by name
 * (exactly, else ignoring case).
 */
public class RowMeta implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();
    private final Map<String, Integer> lowerIndex = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields;
        for (int i = 0; i < fields.length; i++) {
            index.putIfAbsent(fields[i].getName(), i);
            lowerIndex.putIfAbsent(fields[i].getName().toLowerCase(Locale.ROOT), i);
        }
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int i) {
        return fields[i];
    }

    /** Stand-in: a second name the column answers to (e.g. the full path of a bare entry field). */
    public void addAlias(String alias, int i) {
        index.putIfAbsent(alias, i);
        lowerIndex.putIfAbsent(alias.toLowerCase(Locale.ROOT), i);
    }

    private String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    /** The index of a column; throws when it does not exist. */
    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    public int getFieldIndex(String name, boolean failIfMissing) {
        Integer i = index.get(name);
        if (i == null && name != null) {
            i = lowerIndex.get(name.toLowerCase(Locale.ROOT));
        }
        if (i == null) {
            if (failIfMissing) {
                throw new IllegalArgumentException("field " + name + " not in data set " + java.util.Arrays.toString(getFieldNames()));
            }
            return -1;
        }
        return i;
    }
}
