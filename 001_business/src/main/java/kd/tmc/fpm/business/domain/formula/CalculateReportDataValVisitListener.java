/*
 * Recomputes metric amounts of report data during a graph walk whose nodes are report data ids.
 * visit looks up the data and formula for the id. If a "dimMetric" set was in FpmContext when the
 * listener was built, only the metric types in that set are recomputed; otherwise six amounts are.
 * calculate writes each operand's amount straight into an arithmetic string and evaluates it with
 * a shared JavaScript ScriptEngine. Each visited data with a formula is added to reCalcValSet,
 * which ReportFormulaManager returns after the walk.
 */
package kd.tmc.fpm.business.domain.formula;

import java.math.BigDecimal;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperatorSymbol;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.spread.formula.impl.DAGNode;
import kd.tmc.fpm.business.spread.formula.impl.DAGNodeVisitListener;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.bean.FpmContext;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 访问报表数据图的节点，对formulaMap上有公式的节点计算指标的值，并记录重新计算过的数据
 */
public class CalculateReportDataValVisitListener implements DAGNodeVisitListener<Long> {

    private static final Log logger = LogFactory.getLog(CalculateReportDataValVisitListener.class);
    /**
     * Collects every report data visited with a formula, deduplicated by the set, across all walks
     * made with this listener.
     */
    private Set<ReportData> reCalcValSet = new HashSet<>(16);

    /**
     * The caller's map, shared by reference; results are written into its ReportData objects in
     * place, and calculate reads operand amounts from it.
     */
    private Map<Long, ReportData> reportDataMap;

    private Map<Long, Formula> formulaMap;

    /**
     * Read once at construction, so later changes to FpmContext do not affect this listener; null
     * when the context has no "dimMetric" entry.
     */
    private EnumSet<TemplateMetricType> metricSet;

    /**
     * Private, so every instance is built with both maps.
     */
    private CalculateReportDataValVisitListener() {

    }

    public CalculateReportDataValVisitListener(Map<Long, ReportData> reportDataMap, Map<Long, Formula> formulaMap) {
        this.reportDataMap = reportDataMap;
        this.formulaMap = formulaMap;
        // The context value is cast unchecked, so the "dimMetric" entry must hold an EnumSet of
        // TemplateMetricType.
        this.metricSet = Objects.isNull(FpmContext.get().get("dimMetric"))? null :(EnumSet<TemplateMetricType>) FpmContext.get().get("dimMetric");
    }

    //脚本引擎用于算术公式计算
    private static ScriptEngine jsEngine = new ScriptEngineManager().getEngineByName("JavaScript");

    @Override
    public void visit(DAGNode<Long> node) {
        // The node value is a report data id, which keys both maps.
        Long reportDataId = node.getVal();
        ReportData reportData = reportDataMap.get(reportDataId);
        Formula formula = formulaMap.get(reportDataId);
        // Ids without a formula are left untouched and are not recorded.
        if (formula == null) {
            return;
        }
        // A null or empty metric set means all six amounts are recomputed.
        if (!CollectionUtils.isEmpty(metricSet)){
            for (TemplateMetricType templateMetricType : metricSet) {
                switch (templateMetricType) {
                    case PLANAMT:
                        reportData.setPlanAmt(calculate(formula, ReportData::getPlanAmt));
                        reportData.setDirty(Boolean.TRUE);
                        break;
                    // The ACTMAT constant selects the actual amount.
                    case ACTMAT:
                        reportData.setActAmt(calculate(formula, ReportData::getActAmt));
                        reportData.setDirty(Boolean.TRUE);
                        break;
                    case LOCKAMT:
                        reportData.setLockAmt(calculate(formula, ReportData::getLockAmt));
                        reportData.setDirty(Boolean.TRUE);
                        break;
                    case REPORTPLANAMT:
                        reportData.setReportPlanAmt(calculate(formula, ReportData::getReportPlanAmt));
                        reportData.setDirty(Boolean.TRUE);
                        break;
                    case ORIGINALPLANAMT:
                        reportData.setOriginalPlanAmt(calculate(formula, ReportData::getOriginalPlanAmt));
                        reportData.setDirty(Boolean.TRUE);
                        break;
                    case PLANREFERENCEAMT:
                        reportData.setPlanReferenceAmt(calculate(formula, ReportData::getPlanReferenceAmt));
                        reportData.setDirty(Boolean.TRUE);
                        break;
                    // Metric types without a case change nothing, yet the data is still added to
                    // reCalcValSet below.
                    default:
                        break;
                }
            }
        }else {
            calculateAllMetricAmount(formula,reportData);
        }

        reCalcValSet.add(reportData);
    }

    /**
     * Recomputes the plan, actual, lock, report plan, original plan and plan reference amounts,
     * then marks the data dirty once; offset and hold amounts are left as they were.
     */
    private void calculateAllMetricAmount(Formula formula, ReportData reportData) {
        reportData.setPlanAmt(calculate(formula, ReportData::getPlanAmt));
        reportData.setActAmt(calculate(formula, ReportData::getActAmt));
        reportData.setLockAmt(calculate(formula, ReportData::getLockAmt));
        reportData.setReportPlanAmt(calculate(formula, ReportData::getReportPlanAmt));
        reportData.setOriginalPlanAmt(calculate(formula, ReportData::getOriginalPlanAmt));
        reportData.setPlanReferenceAmt(calculate(formula, ReportData::getPlanReferenceAmt));
        reportData.setDirty(Boolean.TRUE);
    }

    public Set<ReportData> getReCalcValSet() {
        return reCalcValSet;
    }

    /**
     * Unlike a variable-based evaluation, each operand's amount is inserted as a literal; if data
     * 101 has plan amount 30 and data 102 has 12, operand 101, "-" and operand 102 give "30-12",
     * which evaluates to 18.
     */
    private BigDecimal calculate(Formula formula, Function<ReportData, BigDecimal> amtFunction) {
        StringBuilder sb = new StringBuilder();
        Deque<IFormulaOperator> rightOperators = formula.getOperator();
        for (IFormulaOperator rightOperator : rightOperators) {
            if (rightOperator instanceof FormulaOperationVal) {
                FormulaOperationVal formulaOp = (FormulaOperationVal) rightOperator;
                String id = formulaOp.getName();
                //当公式内容不为空，但是编内数据为空时候，字符拼接为 0，避免 eval(script); 脚本解析引擎直接返回null
                if (StringUtils.isEmpty(id)) {
                    sb.append(BigDecimal.ZERO);
                } else {
                    // The operand name is parsed as a Long id, and the amount is read from that
                    // id's entry in reportDataMap.
                    BigDecimal amt = amtFunction.apply(reportDataMap.get(Long.valueOf(id)));
                    sb.append(amt);
                }
            } else if (rightOperator instanceof FormulaOperatorSymbol) {
                FormulaOperatorSymbol formulaOperatorSymbol = (FormulaOperatorSymbol) rightOperator;
                String opSymbol = formulaOperatorSymbol.getOpSymbol().getSymbol();
                sb.append(opSymbol);
            }
        }

        // Spaces are removed, and a blank expression returns zero without reaching the engine.
        String amtExpressScript = sb.toString().trim().replace(" ", "");
        if (EmptyUtil.isEmpty(amtExpressScript)) {
            return BigDecimal.ZERO;
        }

        String script = MetricValueUtils.handleNum(amtExpressScript);

        try {
            // A null result, a script error, or a result whose text is not a number gives zero;
            // errors are logged.
            Object eval = jsEngine.eval(script);
            if (Objects.isNull(eval)) {
                return BigDecimal.ZERO;
            }
            // The engine's result is converted through its string form, so its numeric type does
            // not matter.
            return new BigDecimal(eval.toString());
        } catch (ScriptException | NumberFormatException e) {
            logger.error(e);
            return BigDecimal.ZERO;
        }
    }
}
