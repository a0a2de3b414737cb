/*
 * Kinds of formula operand: a cell located by position, or a constant.
 */
package kd.tmc.fpm.business.spread.formula.enums;

public enum FormulaOperationValType {
    // 按照单元格定位的取值
    POSITION,
    // 常量
    CONSTANT,
}
