/*
 * Represents one operand of a formula as a serializable object: a name, a string value and a type
 * that says how the name is read. The type starts as POSITION, so the name is a cell position such
 * as "C3", and callers switch it to CONSTANT when name and value both hold a literal.
 */
package kd.tmc.fpm.business.spread.formula;

import java.io.Serializable;

import kd.tmc.fpm.business.spread.formula.enums.FormulaOperationValType;

/**
 * @Description 公式操作数：按单元格定位取值（name 为单元格位置或数据id），或常量（value 为常量值）
 */
public class FormulaOperationVal implements IFormulaOperator, Serializable {

    /**
     * 操作数名称：单元格位置（例如 "C3"）或数据id
     */
    private String name;

    /**
     * 操作数的值（常量或取数时的当前值）
     */
    private String value;

    /**
     * 操作数类型，默认按单元格定位取值
     */
    private FormulaOperationValType valType = FormulaOperationValType.POSITION;

    public FormulaOperationVal() {
    }

    public FormulaOperationVal(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public FormulaOperationValType getValType() {
        return valType;
    }

    public void setValType(FormulaOperationValType valType) {
        this.valType = valType;
    }

    /**
     * Returns only the name, so a printed formula shows positions or constant text, not current
     * values.
     */
    @Override
    public String toString() {
        return name;
    }
}
