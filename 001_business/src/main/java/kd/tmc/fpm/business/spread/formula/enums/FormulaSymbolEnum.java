/*
 * Formula operators and brackets, each tied to its text, with a lookup from text back to the
 * constant.
 */
package kd.tmc.fpm.business.spread.formula.enums;

public enum FormulaSymbolEnum {
    PLUS("+"), MINUS("-"), MULTI("*"), DIVI("/"), BRACKET_LEFT("("), BRACKET_RIGHT(")");
    private String symbol;

    FormulaSymbolEnum(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }

    /**
     * Unknown text gives null, and null text throws NullPointerException.
     */
    public static FormulaSymbolEnum getBySymbol(String symbol) {
        for (FormulaSymbolEnum dt : FormulaSymbolEnum.values()) {
            if (symbol.equalsIgnoreCase(dt.getSymbol()))
                return dt;
        }
        return null;
    }
}
