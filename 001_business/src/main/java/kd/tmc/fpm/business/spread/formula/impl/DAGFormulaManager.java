/*
 * Keeps a report's formula dependencies as a graph keyed by cell coordinate and uses it to
 * recompute cells through a ReCalculateNodeVisitListener. Construction adds edges from each
 * formula's result cell to its operand cells, visits all nodes once with the report data, then
 * writes the graph to the page cache. updateData stores one changed value and walks from its node,
 * and updateAllData recomputes everything. Both first let a cache-backed manager reload its graph.
 * The visitor, calculator and stopwatch are transient, so only the graph manager is carried
 * through serialize.
 */
package kd.tmc.fpm.business.spread.formula.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.tmc.fbp.common.compare.StopWatchWithSummary;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.mvc.repository.IReportPlanRepository;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.IDAGManager;
import kd.tmc.fpm.business.spread.formula.IDAGVisit;
import kd.tmc.fpm.business.spread.formula.IFormulaCalculator;
import kd.tmc.fpm.business.spread.formula.IFormulaManager;
import kd.tmc.fpm.business.spread.formula.ReCalculateNodeVisitListener;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.utils.ExcelUtils;

public class DAGFormulaManager implements IFormulaManager, Serializable {

    private IDAGManager<String> dagManager;
    private transient IDAGVisit<String> dagVisit;
    private transient IFormulaCalculator calculator;
    private transient StopWatchWithSummary stopWatch;

    /**
     * Shared by the public constructor, and creates the stopwatch unstarted.
     */
    private DAGFormulaManager() {
        this.stopWatch = StopWatchWithSummary.createUnstarted();
    }

    public DAGFormulaManager(ReportCalcModel reportCalcModel, IReportPlanRepository repository) {
        this();
        // The graph is built before batchCacheHandle, so the cached copy already holds every
        // formula edge.
        CacheDAGManager<String> cacheDAGManager = new CacheDAGManager<>();
        this.dagManager = cacheDAGManager;
        this.initFormulaDAGGraphPrivate(reportCalcModel, repository);
        cacheDAGManager.batchCacheHandle();
    }

    @Override
    public List<ReportCalcVal> updateData(ReportCalcVal updateVal, IReportPlanRepository repository) {
        // Column is passed before row to form the coordinate that names graph nodes.
        String coord = ExcelUtils.xy2Pos(updateVal.getCol(), updateVal.getRow());


        if (this.dagManager instanceof CacheDAGManager) {
            ((CacheDAGManager) this.dagManager).rebuild();
        }

        // A visitor built for this call, so only the listener added below observes this walk.
        this.dagVisit = new DAGVisit<>(this.dagManager);
        DAGNode<String> changeNode = this.dagManager.get(coord);
        // When get returns no node, the repository is left unchanged and the method returns null.
        if (changeNode != null) {
            ReportCalcVal currRowColData = repository.getCurrRowColData(updateVal.getRow(), updateVal.getCol());
            // The new value is saved before the walk so that dependent formulas recompute from it.
            currRowColData.setValue(updateVal.getValue());
            repository.updateReportCalcVal(Collections.singletonList(currRowColData));
            ReCalculateNodeVisitListener listener = new ReCalculateNodeVisitListener(repository);
            this.dagVisit.addNodeVisitListener(listener);
            // Walks the graph in order from the changed node while the listener collects each
            // value it recalculates.
            this.dagVisit.orderVisitNode(changeNode);
            Set<ReportCalcVal> reCalcValSet = listener.getReCalcValSet();
            return new ArrayList<>(reCalcValSet);
        }

        return null;
    }

    @Override
    public String serialize() {
        return FpmSerializeUtil.serialize(this);
    }

    @Override
    public void destroy() {
        this.dagManager.destroy();
    }

    @Override
    public void updateAllData(ReportCalcModel reportCalcModel, IReportPlanRepository repository) {
        if (this.dagManager instanceof CacheDAGManager) {
            ((CacheDAGManager) this.dagManager).rebuild();
        }
        this.dagVisit = new DAGVisit<>(this.dagManager);
        // Unlike updateData, this listener receives the model's full data list, and every node is
        // visited.
        ReCalculateNodeVisitListener listener = new ReCalculateNodeVisitListener(repository, reportCalcModel.getDataValList());
        this.dagVisit.addNodeVisitListener(listener);
        this.dagVisit.visitAllNodes(false);
    }

    /**
     * Public entry point that adds the model's formula edges to the current manager and recomputes
     * all nodes, without writing to the cache.
     */
    public void initFormulaDAGGraph(ReportCalcModel reportCalcModel, IReportPlanRepository repository) {
        initFormulaDAGGraphPrivate(reportCalcModel, repository);
    }
    private void initFormulaDAGGraphPrivate(ReportCalcModel reportCalcModel, IReportPlanRepository repository) {
        // Adds the edges as a side effect before the visitor is created, so the walk sees the
        // complete graph.
        List<ReportCalcVal> dataValList = this.getReportCalcValList(reportCalcModel);
        this.dagVisit = new DAGVisit<>(this.dagManager);
        ReCalculateNodeVisitListener listener = new ReCalculateNodeVisitListener(repository, dataValList);
        this.dagVisit.addNodeVisitListener(listener);
        this.dagVisit.visitAllNodes(false);
    }

    protected List<ReportCalcVal> getReportCalcValList(ReportCalcModel reportCalcModel) {
        List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
        for (ReportCalcVal reportCalcVal : dataValList) {
            if (reportCalcVal.getFormula() != null) {
                this.initOrUpdateFormulaDAGGraphRelation(reportCalcVal);

            }
        }
        return dataValList;
    }

    /**
     * Adds an edge from the formula's result cell to each operand cell. get creates a node that
     * the manager does not hold yet.
     */
    protected void initOrUpdateFormulaDAGGraphRelation(ReportCalcVal reportCalcVal) {
        if (reportCalcVal.getFormula() == null)
            return;

        Formula formula = reportCalcVal.getFormula();
        FormulaOperationVal leftOperation = formula.getLeftVal();
        List<FormulaOperationVal> rightOperationLst = formula.getRightValList();

        String leftOperationName = leftOperation.getName();
        for (FormulaOperationVal formulaOperation : rightOperationLst) {
            // 刷入依赖表
            this.dagManager.get(leftOperationName).addEdge(new DAGEdge<>(this.dagManager.get(formulaOperation.getName())));
        }
    }

    public IFormulaCalculator getCalculator() {
        return calculator;
    }

    public void setCalculator(IFormulaCalculator calculator) {
        this.calculator = calculator;
    }

    public IDAGManager<String> getDagManager() {
        return dagManager;
    }

    public void setDagManager(IDAGManager<String> dagManager) {
        this.dagManager = dagManager;
    }

    public IDAGVisit<String> getDagVisit() {
        return dagVisit;
    }

    public void setDagVisit(IDAGVisit<String> dagVisit) {
        this.dagVisit = dagVisit;
    }
}
