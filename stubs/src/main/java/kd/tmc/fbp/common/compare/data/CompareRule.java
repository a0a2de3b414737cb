package kd.tmc.fbp.common.compare.data;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * Stand-in for the treasury base library's compare rule: a source field is compared with a
 * target field by a symbol. EQUALS: the values are equal (numbers by value, others as text);
 * STR_MATCH: one text contains the other, when the shorter has at least extraVal characters (at
 * least one when extraVal is 0 or null). With nullMatch, two empty values match; otherwise an
 * empty value matches nothing.
 */
public class CompareRule {

    public enum Symbol {
        EQUALS,
        STR_MATCH
    }

    private final Symbol symbol;
    private final Object extraVal;
    private final String srcField;
    private final String tarField;
    private final boolean nullMatch;

    public CompareRule(Symbol symbol, Object extraVal, String srcField, String tarField, boolean nullMatch) {
        this.symbol = symbol;
        this.extraVal = extraVal;
        this.srcField = srcField;
        this.tarField = tarField;
        this.nullMatch = nullMatch;
    }

    public Symbol getSymbol() {
        return symbol;
    }

    public Object getExtraVal() {
        return extraVal;
    }

    public String getSrcField() {
        return srcField;
    }

    public String getTarField() {
        return tarField;
    }

    public boolean isNullMatch() {
        return nullMatch;
    }

    public boolean match(CompareData src, CompareData tar) {
        Object a = src.getValue(srcField);
        Object b = tar.getValue(tarField);
        boolean aEmpty = a == null || a.toString().trim().isEmpty();
        boolean bEmpty = b == null || b.toString().trim().isEmpty();
        if (aEmpty || bEmpty) {
            return nullMatch && aEmpty && bEmpty;
        }
        if (symbol == Symbol.EQUALS) {
            if (a instanceof Number && b instanceof Number) {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
            }
            return Objects.equals(a.toString().trim(), b.toString().trim());
        }
        String x = a.toString().trim();
        String y = b.toString().trim();
        int min = extraVal == null ? 1 : Math.max(1, Integer.parseInt(extraVal.toString()));
        String shorter = x.length() <= y.length() ? x : y;
        String longer = x.length() <= y.length() ? y : x;
        return shorter.length() >= min && longer.contains(shorter);
    }
}
