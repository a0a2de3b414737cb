/*
 * Evaluates a formula's right-hand side by turning its operators into an infix arithmetic string
 * and running it through a JavaScript script engine. Position operands are resolved either from a
 * row_col keyed map of report values or, when no map is usable, from the repository one row at a
 * time; constants are used as given. Negative operands are parenthesised, spaces are stripped, and
 * the engine's result is converted to BigDecimal. A script error or a non-finite result yields
 * null, as does a null formula.
 */
package kd.tmc.fpm.business.spread.formula.impl;

import java.math.BigDecimal;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.mvc.repository.IReportPlanRepository;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperatorSymbol;
import kd.tmc.fpm.business.spread.formula.IFormulaCalculator;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.spread.formula.enums.FormulaOperationValType;
import kd.tmc.fpm.spread.utils.ExcelUtils;

public class JSFormulaCalculator implements IFormulaCalculator {

    private static final Log logger = LogFactory.getLog(JSFormulaCalculator.class);

    /**
     * One engine is created when the class loads and is shared by every instance and call.
     */
    private static ScriptEngine jsEngine = new ScriptEngineManager().getEngineByName("JavaScript");

    @Override
    public BigDecimal calculate(Formula formula, IReportPlanRepository repository) {
        return calculate(formula, repository,null);
    }

    @Override
    public BigDecimal calculate(Formula formula, List<ReportCalcVal> reportDataList) {
        return calculate(formula,null,reportDataList);
    }

    @Override
    public BigDecimal calculate(Formula formula, Map<String, ReportCalcVal> reportCalcValMap) {
        // The map must be keyed as row_col, the same key the list overload builds.
        return doCalculate(formula,null,reportCalcValMap);
    }

    private BigDecimal calculate(Formula formula, IReportPlanRepository repository, List<ReportCalcVal> reportDataList) {
        if (formula == null) {
            return null;
        }
        // 未传入数据列表时从仓库中按行读取
        Map<String,ReportCalcVal> reportCalcValMap = reportDataList == null ? null : reportDataList.stream()
                .collect(Collectors.toMap(rd -> rd.getRow() +"_"+rd.getCol(), Function.identity(),(k1, k2)->k1));
        // The map built above keys each value as row_col and keeps the first value when two share
        // a cell.
        return doCalculate(formula,repository,reportCalcValMap);
    }

    private BigDecimal doCalculate(Formula formula, IReportPlanRepository repository, Map<String, ReportCalcVal> reportCalcValMap) {
        // Caches repository rows for this call, so two operands on the same row fetch it only
        // once.
        Map<Integer, List<ReportCalcVal>> rowDataMap = new HashMap<>();
        Deque<IFormulaOperator> rightOperators = formula.getOperator();
        StringBuilder formulaStr=new StringBuilder();
        StringBuilder express = new StringBuilder();
        for (IFormulaOperator rightOperator : rightOperators) {
            // Operands of any other type contribute zero.
            Object value = BigDecimal.ZERO;
            if (rightOperator instanceof FormulaOperationVal) {
                FormulaOperationVal formulaOp = (FormulaOperationVal) rightOperator;
                FormulaOperationValType valType = formulaOp.getValType();
                //公式项运算 定位 类型 场景 以走入
                if (valType == FormulaOperationValType.POSITION) {
                    String crood = formulaOp.getName();
                    int col = ExcelUtils.pos2X(crood);
                    int row = ExcelUtils.pos2Y(crood);
                    ReportCalcVal reportCalcVal;
                    // A null map and an empty map both fall back to the repository path.
                    if (reportCalcValMap != null && !reportCalcValMap.isEmpty()){
                        reportCalcVal = reportCalcValMap.get(row + "_" + col);
                    }else {
                        List<ReportCalcVal> currRowDataS = rowDataMap.get(row);
                        if (currRowDataS == null) {
                            currRowDataS = repository.getCurrRowData(row);
                            rowDataMap.put(row, currRowDataS);
                        }
                        // Coordinates are recorded for the error message only on the repository
                        // path.
                        formulaStr.append(crood);
                        // A row with no cell in that column gives null, which counts as zero below.
                        reportCalcVal = currRowDataS.stream().filter(item -> item.getCol() == col).findFirst().orElse(null);
                    }
                    // A missing cell or a null value counts as the string 0.
                    value =  Optional.ofNullable(reportCalcVal).map(ReportCalcVal::getValue).orElse("0");
                } else if (valType == FormulaOperationValType.CONSTANT){
                    //公式项运算 常量 类型走入
                    value = formulaOp.getValue();
                }
                String expressStr = value.toString();
                // Negative operands are wrapped so that 5 minus a cell holding -3 becomes 5-(-3)
                // rather than 5--3; a value whose text is not a number throws
                // NumberFormatException out of this method.
                if (new BigDecimal(value.toString()).compareTo(BigDecimal.ZERO) < 0){
                    expressStr = String.format("(%1$s)",expressStr);
                }
                express.append(expressStr);
            }
            if (rightOperator instanceof FormulaOperatorSymbol) {
                FormulaOperatorSymbol formulaOperatorSymbol=(FormulaOperatorSymbol)rightOperator;
                String opSymbol = formulaOperatorSymbol.getOpSymbol().getSymbol();
                formulaStr.append(opSymbol);
                express.append(opSymbol);
            }
        }
        Object result = null;
        // All spaces are removed, not just the outer ones.
        String expressScript = express.toString().trim().replace(" ","");
        // An empty expression leaves result null, so the method returns null.
        if (EmptyUtil.isNotEmpty(expressScript)) {
            try {
                // Script errors are logged with both the formula text and the expression, and the
                // result stays null.
                result = jsEngine.eval(expressScript);
            } catch (ScriptException e) {
                String errMsg = String.format(ResManager.loadKDString("JS 脚本引擎计算表达式失败，计算公式为：%1$s，计算表达式为：%2$s。报错信息如下：\n","JSFormulaCalculator_0","tmc-fpm-business",new Object[0]),
                        formulaStr,expressScript);
                logger.error(errMsg, e);
            }
        }

        // Converts through toString; a non-finite result such as division by zero gives null.
        BigDecimal amt = Optional.ofNullable(result)
                .filter(o -> !(o instanceof Number) || Double.isFinite(((Number) o).doubleValue()))
                .map(o -> new BigDecimal(o.toString())).orElse(null);
        // No rounding is applied; the value keeps whatever digits the engine's number prints.
        return amt;
    }

}
