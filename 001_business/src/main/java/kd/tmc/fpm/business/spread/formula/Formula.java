/*
 * Holds one formula as a left-hand target plus a deque that mixes operand values and operator
 * symbols under the IFormulaOperator marker type. Operands are pulled out by type in deque order:
 * getRightValList keeps the FormulaOperationVal entries, and getRightValListS keeps every entry
 * that is not a symbol. isSummary looks only at the symbol entries to tell whether the formula is
 * a pure addition.
 */
package kd.tmc.fpm.business.spread.formula;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import kd.tmc.fpm.business.spread.formula.enums.FormulaSymbolEnum;

import org.apache.poi.ss.formula.functions.T;

/**
 * @Description 公式封装类
 */
public class Formula {

    /**
     * 左侧操作值
     */
    private FormulaOperationVal leftVal;

    /**
     * Left-hand side in FormulaOperationValUp form, set and read apart from leftVal.
     */
    private FormulaOperationValUp<T> leftValUp;

    /**
     * 操作符
     */
    private Deque<IFormulaOperator> operator;

    /**
     * @return the operator
     */
    public Deque<IFormulaOperator> getOperator() {
        return operator;
    }

    /**
     * @param operator the operator to set
     */
    public void setOperator(Deque<IFormulaOperator> operator) {
        this.operator = operator;
    }

    /**
     * @Desc 根据Formula容器中的值对象和操作符拼装公式字符串。
     */
    public String getFormulaString() {
        // 待实现
        return null;
    }

    public FormulaOperationVal getLeftVal() {
        return leftVal;
    }

    public void setLeftVal(FormulaOperationVal leftVal) {
        this.leftVal = leftVal;
    }

    /**
     * @return 公式中需要取数据的项
     */
    public List<FormulaOperationVal> getRightValList() {

        List<FormulaOperationVal> rightOprationValLst = null;
        // A null or empty deque yields an empty list rather than null, so callers can iterate
        // without a check.
        if (operator == null || operator.isEmpty()) {
            rightOprationValLst = new ArrayList<>(0);
        } else {
            rightOprationValLst = new ArrayList<>(16);
            for (IFormulaOperator formulaOperator : operator) {
                if (formulaOperator instanceof FormulaOperationVal) {
                    FormulaOperationVal formulaOperationVal = (FormulaOperationVal)formulaOperator;
                    rightOprationValLst.add(formulaOperationVal);
                }
            }
        }
        return rightOprationValLst;
    }

    public List<IFormulaOperator> getRightValListS() {

        List<IFormulaOperator> rightOprationValLst = null;
        if (operator == null || operator.isEmpty()) {
            rightOprationValLst = new ArrayList<>(0);
        } else {
            rightOprationValLst = new ArrayList<>(16);
            // Each entry that is not a FormulaOperatorSymbol is cast to FormulaOperationValUp, so
            // the deque must hold only those two kinds when this is called.
            for (IFormulaOperator formulaOperator : operator) {
                if (formulaOperator instanceof FormulaOperatorSymbol) {
                    continue;
                }
                FormulaOperationValUp formulaOperationVal = (FormulaOperationValUp)formulaOperator;
                rightOprationValLst.add(formulaOperationVal);
            }
        }
        return rightOprationValLst;
    }

    /**
     * True when no symbol other than PLUS appears: A1+A2+A3 gives true, A1+A2-A3 gives false, and
     * a deque with no symbols gives true; the operator deque must be set first.
     */
    public boolean isSummary() {
        return !operator.stream()
            .filter(item -> item instanceof FormulaOperatorSymbol)
            .anyMatch(item -> ((FormulaOperatorSymbol) item).getOpSymbol() != FormulaSymbolEnum.PLUS);
    }

    public FormulaOperationValUp getLeftValUp() {
        return leftValUp;
    }

    public void setLeftValUp(FormulaOperationValUp leftValUp) {
        this.leftValUp = leftValUp;
    }
}
