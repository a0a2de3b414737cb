/*
 * Recomputes the amounts of tree nodes reached in a graph walk, using formulas whose operands are
 * other tree nodes. For each visited node that has both a formula and data, visit rewrites nine
 * amounts on the node's first ReportData. Each amount comes from calculate, which turns the
 * formula's operator deque into an expression over placeholder variables bound to operand totals
 * and runs it through FormulaEngine. Nodes that were rewritten are collected in reCalcValSet,
 * which callers read after the walk.
 */
package kd.tmc.fpm.business.domain.formula;

import java.math.BigDecimal;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationValUp;
import kd.tmc.fpm.business.spread.formula.FormulaOperatorSymbol;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.spread.formula.impl.DAGNode;
import kd.tmc.fpm.business.spread.formula.impl.DAGNodeVisitListener;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.MetricValueUtils;

import org.apache.commons.collections.CollectionUtils;

public class CalcTreeNodeVisitListener implements DAGNodeVisitListener<TreeNode> {

    /**
     * Accumulates across every visit made by this listener, since visit never clears it; the
     * setter swaps in a caller's set to collect into.
     */
    private Set<TreeNode> reCalcValSet = new HashSet<>();

    /**
     * Must be supplied through the one-argument constructor before any visit, because visit calls
     * get on it directly.
     */
    private Map<TreeNode, Formula> formulaMap;

    public CalcTreeNodeVisitListener() {

    }

    public CalcTreeNodeVisitListener(Map<TreeNode, Formula> formulaMap) {
        this.formulaMap = formulaMap;
    }

    @Override
    public void visit(DAGNode<TreeNode> node) {

        TreeNode treeNode = node.getVal();

        Formula formula = formulaMap.get(treeNode);
        List<Object> dataList = treeNode.getDataList();


        // Nodes with no formula or no data return early, so they are never added to reCalcValSet.
        if (formula == null || CollectionUtils.isEmpty(dataList)) {
            return;
        } else {
            // Only the first data entry receives the results, and the cast requires the list to
            // hold ReportData.
            ReportData reportData = (ReportData) dataList.get(0);

            // Each amount is computed separately with the same formula, reading the matching
            // getter on every operand's data.
            reportData.setPlanAmt(calculate(formula, ReportData::getPlanAmt));
            reportData.setLockAmt(calculate(formula, ReportData::getLockAmt));
            reportData.setActAmt(calculate(formula, ReportData::getActAmt));
            reportData.setOriginalPlanAmt(calculate(formula, ReportData::getOriginalPlanAmt));
            reportData.setReportPlanAmt(calculate(formula, ReportData::getReportPlanAmt));
            reportData.setOffsetAmt(calculate(formula, ReportData::getOffsetAmt));
            reportData.setHoldLockAmt(calculate(formula, ReportData::getHoldLockAmt));
            reportData.setHoldActAmt(calculate(formula, ReportData::getHoldActAmt));
            reportData.setPlanReferenceAmt(calculate(formula, ReportData::getPlanReferenceAmt));
        }

        reCalcValSet.add(treeNode);
    }

    /**
     * Builds an expression in which operands become variables and operator symbols are copied in
     * deque order, then evaluates it with variableMap as the variable bindings.
     */
    private BigDecimal calculate(Formula formula, Function<ReportData, BigDecimal> amtFunction) {
        StringBuilder sb = new StringBuilder();
        Deque<IFormulaOperator> rightOperators = formula.getOperator();

        int idx = 0;

        HashMap<String, Object> variableMap = new HashMap<>(rightOperators.size());

        for (IFormulaOperator rightOperator : rightOperators) {
            if (rightOperator instanceof FormulaOperationValUp) {
                // Variables are numbered in order of appearance, so an operand, a plus sign and an
                // operand give the expression "x0+x1".
                String symbol = "x" + idx++;

                sb.append(symbol);
                FormulaOperationValUp<TreeNode> formulaOp = (FormulaOperationValUp<TreeNode>) rightOperator;

                TreeNode treeNode = formulaOp.getName();
                List<Object> dataList = treeNode.getDataList();
                if (CollectionUtils.isEmpty(dataList)) {
                    // An operand with no data counts as zero instead of leaving its variable
                    // unbound.
                    variableMap.put(symbol, BigDecimal.ZERO);
                } else {
                    // An operand's value is the chosen amount summed over all its ReportData, with
                    // each amount passed through CommonUtils.getValueIfNull first; data amounts of
                    // 10 and 5 give 15.
                    BigDecimal amt = dataList.stream().map(ReportData.class::cast).map(amtFunction::apply)
                            .map(CommonUtils::getValueIfNull).reduce(BigDecimal.ZERO, BigDecimal::add);
                    variableMap.put(symbol, amt);
                }
            } else if (rightOperator instanceof FormulaOperatorSymbol) {
                FormulaOperatorSymbol formulaOperatorSymbol = (FormulaOperatorSymbol) rightOperator;
                String opSymbol = formulaOperatorSymbol.getOpSymbol().getSymbol();
                sb.append(opSymbol);
            }
        }

        // Spaces are stripped before evaluation, and an expression that ends up blank returns zero
        // without being parsed.
        String amtExpressScript = sb.toString().trim().replace(" ", "");
        if (EmptyUtil.isEmpty(amtExpressScript)) {
            return BigDecimal.ZERO;
        }

        String script = MetricValueUtils.handleNum(amtExpressScript);

        Expr expr = FormulaEngine.parseFormula(script);

        Object result;
        // Arithmetic and formula errors give zero; any other Throwable is rethrown as a
        // KDBizException carrying its message.
        try {
            result = FormulaEngine.execExcelFormula(expr, variableMap);
        } catch (Throwable e) {
            if (e instanceof ArithmeticException) {
                result = BigDecimal.ZERO;
            } else if (e instanceof FormulaException) {
                result = BigDecimal.ZERO;
            } else {
                throw new KDBizException(e.getMessage());
            }
        }

        // The engine's result, whatever its type, is converted to BigDecimal through its string
        // form.
        return new BigDecimal(result.toString());
    }

    public Set<TreeNode> getReCalcValSet() {
        return reCalcValSet;
    }

    public void setReCalcValSet(Set<TreeNode> reCalcValSet) {
        this.reCalcValSet = reCalcValSet;
    }
}
