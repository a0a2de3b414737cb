/*
 * Holds one formula operand whose name field is the object itself, of any type, rather than a
 * string naming it.
 */
package kd.tmc.fpm.business.spread.formula;

import java.io.Serializable;

/**
 * @Description 泛型公式操作数：name 直接持有参与计算的对象（例如报表数据索引树节点），而不是其名称
 */
public class FormulaOperationValUp<T> implements IFormulaOperator, Serializable {

    /**
     * 参与计算的对象
     */
    private T name;

    public FormulaOperationValUp() {
    }

    public FormulaOperationValUp(T name) {
        this.name = name;
    }

    public T getName() {
        return name;
    }

    public void setName(T name) {
        this.name = name;
    }
}
