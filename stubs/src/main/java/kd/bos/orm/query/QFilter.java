package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the host platform's query filter: "property operator value", where the property
 * may be a dotted path through references and entries ("entryentity.subject.id"). and/or add
 * filters to this one (changing it) and return it; the result reads left to right:
 * ((this AND f1) OR f2) ...
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    /** A filter joined to another one by "and" or "or". */
    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    private String property;
    private String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? QCP.equals : cp.trim().toLowerCase();
        this.value = value;
    }

    private QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("and", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("or", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** The filters joined to this one (the flag is kept for callers' sake). */
    public List<QFilterNest> getNests(boolean includeChildren) {
        return new ArrayList<>(nests);
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        for (QFilterNest n : nests) {
            c.nests.add(new QFilterNest(n.op, n.filter.copy()));
        }
        return c;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        boolean wrap = !nests.isEmpty();
        if (wrap) {
            for (int i = 0; i < nests.size(); i++) {
                sb.append('(');
            }
        }
        sb.append(property).append(' ').append(cp);
        if (!QCP.is_null.equals(cp) && !QCP.is_notnull.equals(cp)) {
            sb.append(' ').append(valueText(value));
        }
        for (QFilterNest n : nests) {
            sb.append(") ").append(n.op.toUpperCase()).append(" (").append(n.filter).append(')');
        }
        return sb.toString();
    }

    private static String valueText(Object v) {
        if (v instanceof Object[]) {
            return java.util.Arrays.toString((Object[]) v);
        }
        if (v instanceof Collection || v == null) {
            return String.valueOf(v);
        }
        return v instanceof String ? "'" + v + "'" : v.toString();
    }
}
