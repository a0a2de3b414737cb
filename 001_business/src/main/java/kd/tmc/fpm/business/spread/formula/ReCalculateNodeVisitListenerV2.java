/*
 * Recomputes the formula cells held in a ReportCalcModel as a DAG traversal visits each node. Each
 * ReportCalcVal is marked dirty when its value changes. When onlyCalcSummary is set, only summary
 * cells are recomputed. Results stay in the model without being persisted here, and the touched
 * values are collected for getReCalcValSet.
 */
package kd.tmc.fpm.business.spread.formula;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.spread.formula.impl.DAGNode;
import kd.tmc.fpm.business.spread.formula.impl.DAGNodeVisitListener;
import kd.tmc.fpm.spread.utils.ExcelUtils;

import org.apache.commons.lang.math.NumberUtils;

/**
 * @Description 以拓扑顺序遍历节点，重新计算公式值的监听器
 */
public class ReCalculateNodeVisitListenerV2 implements DAGNodeVisitListener<String> {

    private static final Log logger = LogFactory.getLog(ReCalculateNodeVisitListenerV2.class);
    private Set<ReportCalcVal> reCalcValSet;
    public IFormulaCalculatorV2 calculator = null;
    private ReportCalcModel reportCalcModel;
    private boolean onlyCalcSummary;

    private ReCalculateNodeVisitListenerV2() {
        this.calculator = FormulaCalculatorFactory.createFormulaCalculatorV2();
        reCalcValSet = new HashSet<>(10);
    }

    public ReCalculateNodeVisitListenerV2(ReportCalcModel reportCalcModel) {
        this();
        this.reportCalcModel = reportCalcModel;
    }

    /**
     * onlyCalcSummary is unboxed into a primitive, so it must not be null.
     */
    public ReCalculateNodeVisitListenerV2(ReportCalcModel reportCalcModel, Boolean onlyCalcSummary) {
        this();
        this.reportCalcModel = reportCalcModel;
        this.onlyCalcSummary = onlyCalcSummary;
    }

    @Override
    public void visit(DAGNode<String> node) {
        String crood = node.getVal();
        // 如果解析为数值，则不进入公式计算流程
        if (NumberUtils.isNumber(crood)) {
            return;
        }
        int col = ExcelUtils.pos2X(crood);
        int row = ExcelUtils.pos2Y(crood);

        // Note the argument order: column first, then row.
        ReportCalcVal reportCalcVal = reportCalcModel.getReportCalcVal(col, row);
        if (reportCalcVal != null) { // 需要判断仓储中的值是否为空
            Formula formula = reportCalcVal.getFormula();
            // The summary filter runs before the formula check, so a non-summary cell is skipped
            // even when it has a formula.
            if (onlyCalcSummary) {
                if (!reportCalcVal.isSummary()) {
                    return;
                }
            }
            if (formula != null) {
                BigDecimal val = null;
                val = calculator.calculate(formula, reportCalcModel);

                // A missing old value counts as zero, and going through toString lets any Number
                // type compare. An old value of 5.0 and a new one of 5.00 compare equal, so the
                // cell is not marked dirty. A null result always marks it dirty.
                BigDecimal orgVal = reportCalcVal.getValue() == null ? BigDecimal.ZERO : new BigDecimal(reportCalcVal.getValue().toString());
                reportCalcVal.setDirty(Objects.isNull(val) || orgVal.compareTo(val) != 0);
                // 更新reportCalcVal对象
                reportCalcVal.setValue(val);
                // 更新displayVal
                reportCalcVal.setDisplayVal(val == null ? null : val.toString());
                // Added even when the value did not change; callers can check isDirty to tell the
                // cases apart.
                reCalcValSet.add(reportCalcVal);
            }
        }
    }

    public Set<ReportCalcVal> getReCalcValSet() {
        return reCalcValSet;
    }

}
