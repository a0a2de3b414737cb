/*
 * Wraps one arithmetic symbol from FormulaSymbolEnum so it can sit in a Formula's operator deque
 * beside the operand values; Formula.isSummary reads it to spot formulas that only add.
 */
package kd.tmc.fpm.business.spread.formula;

import kd.tmc.fpm.business.spread.formula.enums.FormulaSymbolEnum;

/**
 * @Description 公式操作符计算，加减乘除
 */
public class FormulaOperatorSymbol implements IFormulaOperator {

    /**
     * 操作符
     */
    private FormulaSymbolEnum opSymbol;

    public FormulaOperatorSymbol() {
    }

    public FormulaOperatorSymbol(FormulaSymbolEnum opSymbol) {
        this.opSymbol = opSymbol;
    }

    public FormulaSymbolEnum getOpSymbol() {
        return opSymbol;
    }

    public void setOpSymbol(FormulaSymbolEnum opSymbol) {
        this.opSymbol = opSymbol;
    }

}
