/*
 * Recomputes a report's formula cells as a DAG traversal visits each node. The ReportCalcVal
 * objects come from a repository, or from a list given at construction. When a list is given, it
 * becomes a map keyed "row_col" that serves both to find the visited cell and as the calculator's
 * value source; otherwise each lookup and calculation goes to the repository. Each new value is
 * stored on the object and copied into its display text. It is written back through the repository
 * when there is one, and kept in a set read by getReCalcValSet.
 */
package kd.tmc.fpm.business.spread.formula;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.mvc.repository.IReportPlanRepository;
import kd.tmc.fpm.business.spread.formula.impl.DAGNode;
import kd.tmc.fpm.business.spread.formula.impl.DAGNodeVisitListener;
import kd.tmc.fpm.spread.utils.ExcelUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * @Description 以拓扑顺序遍历节点，重新计算公式值的监听器
 */
public class ReCalculateNodeVisitListener implements DAGNodeVisitListener<String> {

    private static final Log logger = LogFactory.getLog(ReCalculateNodeVisitListener.class);
    /**
     * Every ReportCalcVal recomputed by this listener, gathered across all visits and never
     * cleared.
     */
    private Set<ReportCalcVal> reCalcValSet;
    private IFormulaCalculator calculator;
    private IReportPlanRepository repository;
    private List<ReportCalcVal> reportCalcValList;
    private Map<String, ReportCalcVal> reportCalcValMap;

    /**
     * Shared by both public constructors through this(), so every instance gets a calculator and
     * an empty result set.
     */
    private ReCalculateNodeVisitListener() {
        this.calculator = FormulaCalculatorFactory.createFormulaCalculator();
        reCalcValSet = new HashSet<>(10);
    }

    public ReCalculateNodeVisitListener(IReportPlanRepository repository) {
        this();
        this.repository = repository;
    }

    public ReCalculateNodeVisitListener(IReportPlanRepository repository,
        List<ReportCalcVal> reportCalcValList) {
        this();
        this.repository = repository;
        this.reportCalcValList = reportCalcValList;
        // Keys are row then column: row 3, column 5 gives "3_5". When two entries share a key, the
        // first one is kept.
        reportCalcValMap = reportCalcValList.stream()
            .collect(Collectors.toMap(rd -> rd.getRow() + "_" + rd.getCol(), Function.identity(), (k1, k2) -> k1));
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

        ReportCalcVal reportCalcVal = null;
        // With no list, or an empty list, the visited cell is read from the repository instead;
        // the key format matches the one built in the constructor.
        if (reportCalcValMap == null || reportCalcValMap.isEmpty()) {
            reportCalcVal = repository.getCurrRowColData(row, col);
        } else {
            reportCalcVal = reportCalcValMap.get(row + "_" + col);
        }

        if (reportCalcVal != null) { // 需要判断仓储中的值是否为空
            Formula formula = reportCalcVal.getFormula();
            if (formula != null) {
                BigDecimal val = null;
                // An empty or missing list makes the calculator read values from the repository;
                // otherwise it uses only the in-memory map.
                if (CollectionUtils.isEmpty(reportCalcValList)) {
                    val = calculator.calculate(formula, repository);
                } else {
                    val = calculator.calculate(formula, reportCalcValMap);
                }
                // 更新reportCalcVal对象
                reportCalcVal.setValue(val);
                // 更新displayVal
                reportCalcVal.setDisplayVal(val == null ? null : val.toString());
                // 持久化更新原型值
                if (repository != null) {
                    // Skipped when no repository was given, so the change then stays only in
                    // memory.
                    repository.updateReportCalcVal(Collections.singletonList(reportCalcVal));
                }
                reCalcValSet.add(reportCalcVal);
            }
        } else {
            // A cell with no model is logged and skipped, and it does not appear in the result
            // set.
            logger.info(String.format("%s 单元格的二维模型 ReportCalcVal = null，无法参与公式计算。", crood));
        }
    }

    public Set<ReportCalcVal> getReCalcValSet() {
        return reCalcValSet;
    }

}
