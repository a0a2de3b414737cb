/*
 * Builds a dependency graph over report data ids from formulas and recalculates dependent amounts.
 * initManager indexes report data by id. It then adds an edge from each formula's left-side node
 * to each of its right-side operand nodes. visitAll can recompute every node at once. updateData
 * copies three amounts into the indexed data, walks the graph from each changed node with a
 * CalculateReportDataValVisitListener, and returns the data that listener recomputed. The
 * no-argument constructor leaves every field null, so initManager must run before updateData, as
 * updateAllData does.
 */
package kd.tmc.fpm.business.domain.formula;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.IDAGManager;
import kd.tmc.fpm.business.spread.formula.IDAGVisit;
import kd.tmc.fpm.business.spread.formula.impl.DAGEdge;
import kd.tmc.fpm.business.spread.formula.impl.DAGManager;
import kd.tmc.fpm.business.spread.formula.impl.DAGNode;
import kd.tmc.fpm.business.spread.formula.impl.DAGVisit;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

public class ReportFormulaManager implements IReportFormulaManager<ReportData> {

    /**
     * Holds one graph node per report data id; get is used both while building edges and when
     * finding the start node of a walk.
     */
    private IDAGManager<Long> dagManager;

    private IDAGVisit<Long> dagVisit;

    private Map<Long, Formula> formulaMap;

    /**
     * Holds only report data with a non-null id; the listeners read and write these same
     * instances.
     */
    private Map<Long, ReportData> reportDataMap;



    public ReportFormulaManager() {
    }

    /**
     * With isVisitAll true, every node is recomputed right after the graph is built.
     */
    public ReportFormulaManager(ReportDataSource report, Map<Long, Formula> formulaMap, boolean isVisitAll) {
        initManager(report, formulaMap);
        visitAll(isVisitAll);
    }


    private void initManager(ReportDataSource report, Map<Long, Formula> formulaMap) {
        this.dagManager = new DAGManager<>();
        // Collectors.toMap throws IllegalStateException if two report data share an id.
        this.reportDataMap = report.getReportDataList().stream().filter(o -> o.getId() != null).collect(Collectors.toMap(ReportData::getId, Function.identity()));
        this.formulaMap = formulaMap;
        initDAGManager(report, formulaMap);
    }

    private void visitAll(boolean isVisitAll) {
        if (isVisitAll) {
            CalculateReportDataValVisitListener listener =
                    new CalculateReportDataValVisitListener(reportDataMap, formulaMap);
            dagVisit.addNodeVisitListener(listener);
            dagVisit.visitAllNodes(false);
        }
    }

    @Override
    public List<ReportData> updateData(ReportData updateVal) {
        // Delegates to the list version with a one-element list.
        List<ReportData> updateValList = new ArrayList<>(1);
        updateValList.add(updateVal);
        return updateData(updateValList);
    }

    @Override
    public List<ReportData> updateData(List<ReportData> updateValList) {
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("reportformulamanager_updatedata_method")) {
            span.addTag("reportformulamanager_updatedata_method_step1");
            // A new visitor is built on every call, so the listener added in step 3 is attached to
            // this call's visitor and not to an earlier one.
            this.dagVisit = new DAGVisit<>(dagManager);
            span.addTag("reportformulamanager_updatedata_method_step2");
            for (ReportData updateVal : updateValList) {
                // Only ids already indexed are updated, and only the actual, lock and plan amounts
                // are copied. The copy goes into the indexed instance because the listener reads
                // amounts from reportDataMap.
                ReportData reportData = this.reportDataMap.get(updateVal.getId());
                if (reportData != null) {
                    reportData.setActAmt(updateVal.getActAmt());
                    reportData.setLockAmt(updateVal.getLockAmt());
                    reportData.setPlanAmt(updateVal.getPlanAmt());
                }
            }
            span.addTag("reportformulamanager_updatedata_method_step3");
            CalculateReportDataValVisitListener listener =
                    new CalculateReportDataValVisitListener(reportDataMap, formulaMap);
            dagVisit.addNodeVisitListener(listener);
            // Ids with no graph node are skipped. Several walks feed the one listener, so data
            // reached from two changed nodes is returned once.
            for (ReportData updateVal : updateValList) {
                DAGNode<Long> changeNode = dagManager.get(updateVal.getId());
                if (changeNode == null) {
                    continue;
                }
                dagVisit.orderVisitNode(changeNode);
            }
            // The list is a new copy in the set's iteration order.
            return new ArrayList<>(listener.getReCalcValSet());
        }
    }

    private void initDAGManager(ReportDataSource report, Map<Long, Formula> formulaMap) {
        List<ReportData> reportDataList = report.getReportDataList();
        //初始化节点之间的关系
        for (ReportData reportData : reportDataList) {
            // Only report data that has a formula contributes edges.
            if (formulaMap.containsKey(reportData.getId())) {
                initDAGRelation(formulaMap.get(reportData.getId()));
            }
        }
        this.dagVisit = new DAGVisit<>(dagManager);
    }

    /**
     * Each operand node is attached to the result node through an edge. Both names are parsed with
     * Long.valueOf, which throws NumberFormatException for a name that is not a number.
     */
    private void initDAGRelation(Formula formula) {
        FormulaOperationVal leftOperation = formula.getLeftVal();
        List<FormulaOperationVal> rightOperationLst = formula.getRightValList();

        String leftOperationName = leftOperation.getName();
        DAGNode<Long> leftNode = dagManager.get(Long.valueOf(leftOperationName));
        for (FormulaOperationVal formulaOperation : rightOperationLst) {
            DAGNode<Long> rightNode = dagManager.get(Long.valueOf(formulaOperation.getName()));
            DAGEdge<Long> nodesEdge = new DAGEdge<>(rightNode);
            leftNode.addEdge(nodesEdge);
        }

    }

    /**
     * Recomputes every node of the report in place and returns nothing; the recomputed values are
     * read from the report's own ReportData objects.
     */
    public static void updateAllData(ReportDataSource report, Map<Long, Formula> formulaMap) {
        ReportFormulaManager manager = new ReportFormulaManager();
        manager.initManager(report, formulaMap);
        manager.visitAll(true);
    }
}
