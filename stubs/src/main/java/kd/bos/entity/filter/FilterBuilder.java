/*
 * buildFilter splits the rows into tokens for brackets, rows and and/or, then a recursive-descent
 * RowParser (parseOr over parseAnd over primary) folds those tokens through a Combiner, here
 * QFilterBuilder, into one QFilter. Unbalanced brackets or a condition that ends early throw
 * KDBizException. The constructor keeps only the condition, and buildFilter does not read
 * ignoreError.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's filter builder: turns the rows of a filter condition into one
 * query filter, honouring brackets, with "and" binding tighter than "or".
 */
public class FilterBuilder {

    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean isSql) {
        this.condition = condition;
    }

    public void buildFilter(boolean ignoreError) {
        List<SimpleFilterRow> rows = condition == null ? null : condition.getFilterRow();
        qFilter = rows == null || rows.isEmpty() ? null : new RowParser<>(rows, new QFilterBuilder()).parse();
    }

    /** The built filter, or null when the condition has no rows. */
    public QFilter getQFilter() {
        return qFilter;
    }

    /** How a tree of rows becomes a result (a filter or a formula). */
    interface Combiner<T> {
        T row(SimpleFilterRow row);

        T and(T left, T right);

        T or(T left, T right);
    }

    /** Parses rows with brackets and logic into a result. */
    static final class RowParser<T> {
        private final List<String> tokens = new ArrayList<>();
        private final List<SimpleFilterRow> rowAt = new ArrayList<>();
        private final Combiner<T> combiner;
        private int pos;

        RowParser(List<SimpleFilterRow> rows, Combiner<T> combiner) {
            this.combiner = combiner;
            for (int i = 0; i < rows.size(); i++) {
                SimpleFilterRow r = rows.get(i);
                for (char ch : String.valueOf(r.getLeftBracket() == null ? "" : r.getLeftBracket()).toCharArray()) {
                    if (ch == '(') {
                        add("(", null);
                    }
                }
                add("row", r);
                for (char ch : String.valueOf(r.getRightBracket() == null ? "" : r.getRightBracket()).toCharArray()) {
                    if (ch == ')') {
                        add(")", null);
                    }
                }
                if (i < rows.size() - 1) {
                    add(r.isOr() ? "or" : "and", null);
                }
            }
        }

        private void add(String token, SimpleFilterRow row) {
            tokens.add(token);
            rowAt.add(row);
        }

        T parse() {
            T result = parseOr();
            if (pos != tokens.size()) {
                throw new KDBizException("filter condition brackets do not match");
            }
            return result;
        }

        private T parseOr() {
            T left = parseAnd();
            while (pos < tokens.size() && "or".equals(tokens.get(pos))) {
                pos++;
                left = combiner.or(left, parseAnd());
            }
            return left;
        }

        private T parseAnd() {
            T left = primary();
            while (pos < tokens.size() && "and".equals(tokens.get(pos))) {
                pos++;
                left = combiner.and(left, primary());
            }
            return left;
        }

        private T primary() {
            if (pos >= tokens.size()) {
                throw new KDBizException("filter condition ends early");
            }
            String t = tokens.get(pos);
            if ("(".equals(t)) {
                pos++;
                T inner = parseOr();
                if (pos >= tokens.size() || !")".equals(tokens.get(pos))) {
                    throw new KDBizException("filter condition brackets do not match");
                }
                pos++;
                return inner;
            }
            if ("row".equals(t)) {
                return combiner.row(rowAt.get(pos++));
            }
            throw new KDBizException("unexpected '" + t + "' in filter condition");
        }
    }

    private static final class QFilterBuilder implements Combiner<QFilter> {
        @Override
        public QFilter row(SimpleFilterRow row) {
            String cp = row.getCompareType() == null ? "=" : row.getCompareType().trim().toLowerCase();
            List<Object> values = row.values();
            Object value;
            if ("in".equals(cp) || "not in".equals(cp)) {
                value = values;
            } else {
                value = values.isEmpty() ? null : values.get(0);
            }
            return new QFilter(row.getFieldName(), cp, value);
        }

        @Override
        public QFilter and(QFilter left, QFilter right) {
            return left.copy().and(right);
        }

        @Override
        public QFilter or(QFilter left, QFilter right) {
            return left.copy().or(right);
        }
    }
}
