/*
 * Builds a spreadsheet formula for one target cell and attaches it to that cell. The constructor
 * names the left value after the target cell's A1-style reference and starts an empty operator
 * deque. Each add call appends to that deque in call order, either an operand cell followed by a
 * symbol or a lone symbol. end() must come last: it drops the trailing element and only then
 * stores the formula on the target cell, so a chain such as add(B1, s).add(C1, s) holds [B1, s,
 * C1, s] and ends as [B1, s, C1].
 */
package kd.tmc.fpm.business.spread.generator.actions.model;

import java.util.Deque;
import java.util.LinkedList;

import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperatorSymbol;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.spread.formula.enums.FormulaSymbolEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.util.CellReference;

public class FormulaInfo {

    private Formula formula;
    private ReportCalcVal leftCalcVal;

    public FormulaInfo(ReportCalcVal leftCalcVal){
        this.leftCalcVal = leftCalcVal;
        formula = new Formula();
        FormulaOperationVal leftOperationVal = new FormulaOperationVal();
        // POI's CellReference treats row and column as zero-based, so row 0 and col 2 format as
        // C1.
        leftOperationVal.setName(new CellReference(leftCalcVal.getRow(), leftCalcVal.getCol()).formatAsString());
        formula.setLeftVal(leftOperationVal);
        Deque<IFormulaOperator> operator = new LinkedList<>();
        formula.setOperator(operator);
    }

    public FormulaInfo add(ReportCalcVal reportCalcVal, FormulaSymbolEnum formulaSymbolEnum){
        String excelPost = new CellReference(reportCalcVal.getRow(), reportCalcVal.getCol()).formatAsString();
        FormulaOperationVal rightVal = new FormulaOperationVal();
        rightVal.setName(excelPost);
        // A cell with no value still becomes an operand by name, just without a value string.
        if(reportCalcVal.getValue() != null){
            rightVal.setValue(String.valueOf(reportCalcVal.getValue()));
        }
        Deque<IFormulaOperator> operator = this.formula.getOperator();
        operator.add(rightVal);

        FormulaOperatorSymbol addSymbol = new FormulaOperatorSymbol(formulaSymbolEnum);
        // Appending the symbol after every operand leaves one symbol too many at the tail, which
        // end() removes.
        operator.add(addSymbol);

        return this;
    }

    public FormulaInfo add(FormulaSymbolEnum formulaSymbolEnum)
    {
        Deque<IFormulaOperator> operator = this.formula.getOperator();
        operator.add(new FormulaOperatorSymbol(formulaSymbolEnum));

        return this;
    }

    public void end(){
        Deque<IFormulaOperator> operator = this.formula.getOperator();
        // The emptiness check stops removeLast from throwing NoSuchElementException when nothing
        // was added.
        if(CollectionUtils.isNotEmpty(operator)){
            operator.removeLast();
        }
        leftCalcVal.setFormula(formula);
    }
}
