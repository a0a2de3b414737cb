/*
 * Evaluates a formula's right-hand side from cell values taken either from a CellDataSource or
 * from a ReportCalcModel, with a null model selecting the data source. While building an infix
 * string, it also collects the raw operand values and checks whether every operator is PLUS. Pure
 * additions are summed directly in BigDecimal, skipping non-numeric terms; other formulas go
 * through a shared JavaScript engine. Both paths round to two decimals with HALF_UP, and a script
 * error or a non-finite result yields null.
 */
package kd.tmc.fpm.business.spread.formula.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperatorSymbol;
import kd.tmc.fpm.business.spread.formula.IFormulaCalculatorV2;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.spread.formula.enums.FormulaOperationValType;
import kd.tmc.fpm.business.spread.formula.enums.FormulaSymbolEnum;
import kd.tmc.fpm.spread.utils.ExcelUtils;

public class JSFormulaCalculatorV2 implements IFormulaCalculatorV2 {

    private static final Log logger = LogFactory.getLog(JSFormulaCalculatorV2.class);

    /**
     * Created once per class load and shared by all instances.
     */
    private static ScriptEngine jsEngine = new ScriptEngineManager().getEngineByName("JavaScript");

    @Override
    public BigDecimal calculate(Formula formula, CellDataSource dataSource) {
        return calculate(formula, dataSource,null);
    }

    @Override
    public BigDecimal calculate(Formula formula, ReportCalcModel reportCalcModel) {
        // A non-null model takes priority, and dataSource is then never read.
        return calculate(formula,null, reportCalcModel);
    }

    private BigDecimal calculate(Formula formula, CellDataSource dataSource, ReportCalcModel reportCalcModel) {
        if (formula == null) {
            return null;
        }
        formula.getLeftVal();
        Deque<IFormulaOperator> rightOperators = formula.getOperator();
        StringBuilder formulaStr = new StringBuilder();
        StringBuilder express = new StringBuilder();
        // Stays true only when every operator symbol is PLUS, including the case of no operators
        // at all.
        boolean isAllAdd = true;
        // Holds the raw operand values in formula order; only the all-add branch uses them.
        List<Object> valueList = new LinkedList<>();
        for (IFormulaOperator rightOperator : rightOperators) {
            Object value = BigDecimal.ZERO;
            //操作数计算
            if (rightOperator instanceof FormulaOperationVal) {
                FormulaOperationVal formulaOp = (FormulaOperationVal) rightOperator;
                FormulaOperationValType valType = formulaOp.getValType();
                // 公式项运算 定位 类型 场景 以走入
                if (valType == FormulaOperationValType.POSITION) {
                    String crood = formulaOp.getName();
                    int col = ExcelUtils.pos2X(crood);
                    int row = ExcelUtils.pos2Y(crood);
                    ReportCalcVal reportCalcVal = null;
                    // Coordinates are recorded for the error message only on the data-source path.
                    if (reportCalcModel == null) {
                        CacheCell cell = dataSource.getCell(row, col);
                        value = cell.getValue();
                        formulaStr.append(crood);
                    } else{
                        // 从模型中获取
                        reportCalcVal = reportCalcModel.getReportCalcVal(col, row);
                        // getReportCalcVal takes the column first; a missing cell or a null value
                        // counts as the string 0.
                        value = Optional.ofNullable(reportCalcVal).map(o -> o.getValue()).orElseGet(()-> "0");
                    }
                } else if (valType == FormulaOperationValType.CONSTANT){
                    //公式项运算 常量 类型走入
                    value = formulaOp.getValue();
                }
                String expressStr = value.toString();
                // A non-numeric value is kept as is, so the all-add branch can skip it.
                try {
                    if (new BigDecimal(value.toString()).compareTo(BigDecimal.ZERO) < 0) {
                        expressStr = String.format("(%1$s)",expressStr);
                    }
                } catch (NumberFormatException ex) {
                    // 无法转换为数值的项不加括号
                }
                express.append(expressStr);
                valueList.add(value);
            }
            //操作符
            if (rightOperator instanceof FormulaOperatorSymbol) {
                FormulaOperatorSymbol formulaOperatorSymbol=(FormulaOperatorSymbol)rightOperator;
                String opSymbol = formulaOperatorSymbol.getOpSymbol().getSymbol();
                formulaStr.append(opSymbol);
                express.append(opSymbol);
                // Any other symbol, e.g. the * in A1+B1*2, sends the formula to the script engine.
                if (formulaOperatorSymbol.getOpSymbol() != FormulaSymbolEnum.PLUS) {
                    isAllAdd = false;
                }
            }
        }

        // Summing in BigDecimal keeps decimals exact; e.g. 0.1 and 0.2 give exactly 0.3 before
        // rounding, with no binary floating-point error.
        if (isAllAdd) {
            BigDecimal result = BigDecimal.ZERO;
            for (Object value : valueList) {
                if (value instanceof BigDecimal) {
                    result = result.add((BigDecimal)value);
                } else {
                    try {
                        result = result.add(new BigDecimal(value.toString()));
                    } catch (Exception ex) {
                        // 无法转换为数值的项忽略
                    }
                }
            }
            // Dividing by one at scale 2 rounds HALF_UP, e.g. 12.005 becomes 12.01; a formula with
            // no operands returns 0.00 here.
            return result.divide(BigDecimal.ONE,2,RoundingMode.HALF_UP);
        }

        Object result = null;
        // All spaces are removed, not just the outer ones.
        String expressScript = express.toString().trim().replace(" ","");
        if (EmptyUtil.isNotEmpty(expressScript)) {
            try {
                // A ScriptException is logged with the formula text and the expression, and the
                // result is reset to null.
                result = jsEngine.eval(expressScript);
            } catch (ScriptException e) {
                String errMsg = String.format(ResManager.loadKDString("JS 脚本引擎计算表达式失败，计算公式为：%1$s，计算表达式为：%2$s。报错信息如下：\n",
                        "JSFormulaCalculatorV2_0","tmc-fpm-business",new Object[0]),
                        formulaStr,expressScript);
                logger.error(errMsg, e);
                result = null;
            }
        }
        BigDecimal resultAmt = null;
        try {
            // Uses the same two-place rounding as the all-add branch; e.g. an engine result of
            // 0.3333333333333333 for 1/3 becomes 0.33.
            resultAmt = result == null ? null : new BigDecimal(result.toString()).divide(BigDecimal.ONE,2,RoundingMode.HALF_UP);
        } catch (NumberFormatException e) {
            // 非有限数值结果（如 Infinity、NaN）返回 null
            resultAmt = null;
        }
        return resultAmt;
    }
}
