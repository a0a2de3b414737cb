/*
 * Builds one formula text from a condition's filter rows and its free expression. FormulaRows
 * writes each row as a clause, keeping only '(' and ')' from its bracket strings and adding the
 * logic that joins it to the next row. buildFullFormula brackets the rows and the expression and
 * joins them with &&, gives the trimmed expression alone when there are no rows, and gives empty
 * text when there is neither. The entity type argument is not read.
 */
package kd.bos.entity.botp;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;

/**
 * Stand-in for the host platform's rule condition: filter rows and a free formula
 * ("expression"). {@link #buildFullFormula} gives one formula text (rows first, then the
 * expression, joined by "&amp;&amp;") in the syntax of the stand-in's formula engine.
 */
public class CRCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String expression;
    private FilterCondition filterCondition = new FilterCondition();

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public String buildFullFormula(MainEntityType entityType) {
        String rows = null;
        List<SimpleFilterRow> filterRows = filterCondition == null ? null : filterCondition.getFilterRow();
        if (filterRows != null && !filterRows.isEmpty()) {
            rows = FormulaRows.build(filterRows);
        }
        boolean hasExpr = expression != null && !expression.trim().isEmpty();
        if (rows == null) {
            return hasExpr ? expression.trim() : "";
        }
        return hasExpr ? "(" + rows + ") && (" + expression.trim() + ")" : rows;
    }

    /** Formula text of filter rows. */
    static final class FormulaRows {
        private FormulaRows() {
        }

        static String build(List<SimpleFilterRow> rows) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < rows.size(); i++) {
                SimpleFilterRow r = rows.get(i);
                sb.append(r.getLeftBracket() == null ? "" : r.getLeftBracket().replaceAll("[^(]", ""));
                sb.append(row(r));
                sb.append(r.getRightBracket() == null ? "" : r.getRightBracket().replaceAll("[^)]", ""));
                if (i < rows.size() - 1) {
                    sb.append(r.isOr() ? " || " : " && ");
                }
            }
            return sb.toString();
        }

        private static String row(SimpleFilterRow r) {
            String field = r.getFieldName();
            String cp = r.getCompareType() == null ? "=" : r.getCompareType().trim().toLowerCase();
            List<Object> values = r.values();
            switch (cp) {
                case "is null":
                    return "ISNULL(" + field + ")";
                case "is not null":
                    return "!ISNULL(" + field + ")";
                case "in":
                case "not in": {
                    StringBuilder sb = new StringBuilder("(");
                    for (int i = 0; i < values.size(); i++) {
                        sb.append(i == 0 ? "" : " || ").append(field).append(" = ").append(literal(values.get(i)));
                    }
                    if (values.isEmpty()) {
                        sb.append("false");
                    }
                    sb.append(')');
                    return "in".equals(cp) ? sb.toString() : "!" + sb;
                }
                case "=":
                case "==":
                case "!=":
                case "<>":
                case ">":
                case ">=":
                case "<":
                case "<=":
                    return "(" + field + " " + cp + " " + literal(values.isEmpty() ? null : values.get(0)) + ")";
                default:
                    throw new KDBizException("compare type " + cp + " cannot be written as a formula");
            }
        }

        private static String literal(Object v) {
            if (v == null) {
                return "null";
            }
            if (v instanceof Number || v instanceof Boolean) {
                return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
            }
            return "'" + v.toString().replace("'", "''") + "'";
        }
    }
}
