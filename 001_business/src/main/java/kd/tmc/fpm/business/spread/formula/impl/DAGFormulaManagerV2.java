/*
 * Builds a dependency graph of report cells from the formulas in a ReportCalcModel and keeps it in
 * a CacheDAGManager. For each formula, an edge runs from the left operand to every right operand.
 * After the graph is built, every node is walked once with ReCalculateNodeVisitListenerV2. Later,
 * updateData, addFormulaRelation and deleteFormulaRelation rebuild the graph, change its edges if
 * needed, and walk from one node with a CalculateCellDataVisitListener. They return the cells that
 * listener collected. batchCacheHandle must run before any other method, since dagManager is null
 * until it does; dagVisit is replaced with a new visitor before each walk.
 */
package kd.tmc.fpm.business.spread.formula.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.spread.formula.CalculateCellDataVisitListener;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.IDAGManager;
import kd.tmc.fpm.business.spread.formula.IDAGVisit;
import kd.tmc.fpm.business.spread.formula.IFormulaCalculator;
import kd.tmc.fpm.business.spread.formula.IFormulaManagerV2;
import kd.tmc.fpm.business.spread.formula.ReCalculateNodeVisitListenerV2;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.utils.ExcelUtils;

/**
 * 公式管理V2
 */
public class DAGFormulaManagerV2 implements IFormulaManagerV2, Serializable {

    /**
     * 公式DAG管理器
     */
    private IDAGManager<String> dagManager;

    /**
     * 公式DAG遍历器
     */
    private transient IDAGVisit<String> dagVisit;

    /**
     * 计算器
     */
    private transient IFormulaCalculator calculator;

    /**
     * Leaves every field null; only the public constructors and visitAll use it, and each of them
     * calls batchCacheHandle right after.
     */
    private DAGFormulaManagerV2() {
    }

    /**
     * Defaults visitAllNode to true, so the rebuild listener receives false as its second
     * argument.
     */
    public DAGFormulaManagerV2(ReportCalcModel reportCalcModel){
        this(reportCalcModel, true);
    }
    /**
     * @param reportCalcModel 报表计算模型
     */
    public DAGFormulaManagerV2(ReportCalcModel reportCalcModel, Boolean visitAllNode) {
        this();
        // visitAllNode must not be null, because initFormulaDAGGraphPrivate negates it and
        // unboxing null throws a NullPointerException.
        batchCacheHandle(reportCalcModel, visitAllNode);
    }

    /**
     * Replaces any earlier graph with a new CacheDAGManager. The field is assigned before
     * initFormulaDAGGraphPrivate runs, because that method adds nodes through dagManager. The
     * manager's own batchCacheHandle runs last, once all edges and formulas are in place. The span
     * tags only label these stages in the trace.
     */
    public final void batchCacheHandle(ReportCalcModel reportCalcModel, Boolean visitAllNode) {
        try(IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(DAGFormulaManagerV2.class.getSimpleName())){
            CacheDAGManager<String> cacheDAGManager = new CacheDAGManager<>();
            span.addTag("Rebuild-DAGManager");
            dagManager = cacheDAGManager;
            span.addTag("Build Formula Items");
            initFormulaDAGGraphPrivate(reportCalcModel, visitAllNode);
            span.addTag("Cache formula items");
            cacheDAGManager.batchCacheHandle();
        }
    }

    /**
     * 更新公式数据单元格
     *
     * @param cacheCell
     * @param dataSource
     */
    @Override
    public List<CacheCell> updateData(CacheCell cacheCell, CellDataSource dataSource) {
        // The node key is built from column and row with xy2Pos, the same way the other two update
        // methods build theirs.
        String coord = ExcelUtils.xy2Pos(cacheCell.getCol(), cacheCell.getRow());
        // 插入/删除操作可能影响公式公式关系 需要重新计算
        if(dagManager instanceof CacheDAGManager){
            ((CacheDAGManager<String>) dagManager).rebuild();
        }
        // A new visitor is built over the rebuilt manager, so this walk sees the current edges.
        dagVisit = new DAGVisit<>(dagManager);
        // 获取改变的节点
        DAGNode<String> changeNode = dagManager.get(coord);
        // When the manager returns no node for the coordinate, the caller gets null here, not an
        // empty list.
        if (changeNode == null) {
            return null;
        }
        CacheCell cell = dataSource.getCell(cacheCell.getRow(), cacheCell.getCol());
        // 赋值给构造的单元格，防止目标节点出度为0 无法触发后续
        cell.setValue(cacheCell.getValue());
        // The listener reads and writes cells through dataSource during the walk and gathers the
        // cells it recalculated; the set is copied into a new list for the caller.
        CalculateCellDataVisitListener listener = new CalculateCellDataVisitListener(dataSource);
        dagVisit.addNodeVisitListener(listener);
        dagVisit.orderVisitNode(changeNode);
        Set<CacheCell> reCacheCellSet = listener.getReCacheCellSet();
        return new ArrayList<>(reCacheCellSet);
    }

    /**
     * 新增公式关系
     *
     * @param parent
     * @param val
     * @param dataSource
     * @return
     */
    @Override
    public List<CacheCell> addFormulaRelation(CacheCell parent, CacheCell val, CellDataSource dataSource) {
        // Only a null parent is checked; a null val would fail at xy2Pos below.
        if (parent == null) {
            return Collections.emptyList();
        }
        // The graph is rebuilt and a new visitor is made before the edge is added, so calc below
        // walks the current graph.
        rebuild();
        String newNodeCorr = ExcelUtils.xy2Pos(val.getCol(), val.getRow());
        DAGNode<String> newNode = dagManager.get(newNodeCorr);
        String parentNodeCorr = ExcelUtils.xy2Pos(parent.getCol(), parent.getRow());
        DAGNode<String> parentNode = dagManager.get(parentNodeCorr);
        // 新增公式关系
        DAGEdge<String> newEdge = new DAGEdge<>(newNode);
        // The parent now depends on val, matching the left-to-right edges built from formulas.
        parentNode.addEdge(newEdge);
        // 只需要重新计算父节点即可
        Set<DAGNode<String>> headSet = new HashSet<>();
        // This set is used only after the recalculation, as the single head for
        // dagManager.rebuild.
        headSet.add(parentNode);
        // The cycle check runs before any value is recalculated; an edge that closes a loop is
        // taken out of the graph again and the error is passed on.
        try {
            dagManager.put(parentNode);
            dagManager.getVertexMap();
        } catch (DAGCircleException e) {
            // Removing the new edge restores the parent's earlier edges before the exception
            // leaves this method; rebuild then resets the manager and the visitor to that state.
            parentNode.getEdges().remove(newEdge);
            rebuild();
            throw e;
        }
        // Only the parent and whatever the visitor reaches from it are recalculated, because the
        // new edge changes nothing else.
        Set<CacheCell> reCalcValSet = calc(parentNode, dataSource);
        // Calling rebuild with the parent as the only head puts every node reachable from it back
        // into the map and reruns the cycle check.
        dagManager.rebuild(headSet);
        ((CacheDAGManager<String>) dagManager).batchCacheHandle();
        return new ArrayList<>(reCalcValSet);
    }

    /**
     * 删除公式关系
     *
     * @param parent
     * @param val
     * @param dataSource
     * @return
     */
    @Override
    public List<CacheCell> deleteFormulaRelation(CacheCell parent, CacheCell val, CellDataSource dataSource) {
        // Unlike addFormulaRelation, this method has no null check; a null parent or val throws at
        // xy2Pos.
        rebuild();
        String newNodeCorr = ExcelUtils.xy2Pos(val.getCol(), val.getRow());
        DAGNode<String> newNode = dagManager.get(newNodeCorr);
        String parentNodeCorr = ExcelUtils.xy2Pos(parent.getCol(), parent.getRow());
        DAGNode<String> parentNode = dagManager.get(parentNodeCorr);
        // Edges are matched by the value of their destination, not by edge identity, so every edge
        // from the parent to that coordinate is removed. The filtered copy then replaces the
        // contents of the parent's own edge set.
        List<DAGEdge<String>> dagEdgeList = new ArrayList<>(parentNode.getEdges());
        dagEdgeList.removeIf(edge -> edge.getDestNode().getVal().equals(newNode.getVal()));
        parentNode.getEdges().clear();
        parentNode.getEdges().addAll(dagEdgeList);
        // No cycle check is needed here, because removing an edge cannot create a cycle.
        Set<CacheCell> reCalcValSet = calc(parentNode, dataSource);
        ((CacheDAGManager<String>) dagManager).batchCacheHandle();
        return new ArrayList<>(reCalcValSet);
    }

    /**
     * The rebuild happens only when the manager is a CacheDAGManager, but a new visitor is made in
     * every case.
     */
    private void rebuild() {
        // 插入/删除操作可能影响公式公式关系 需要重新构建
        if(dagManager instanceof CacheDAGManager){
            ((CacheDAGManager<String>) dagManager).rebuild(true);
        }
        dagVisit = new DAGVisit<>(dagManager);
    }

    /**
     * 重新计算单元格
     *
     * @param changeNode
     * @param cellDataSource 计算前，需要将用户改变的值赋予给此节点。
     */
    private Set<CacheCell> calc(DAGNode<String> changeNode, CellDataSource cellDataSource) {
        // This method uses whatever visitor is in dagVisit, so callers run rebuild first to point
        // it at the current graph.
        CalculateCellDataVisitListener listener = new CalculateCellDataVisitListener(cellDataSource);
        dagVisit.addNodeVisitListener(listener);
        dagVisit.orderVisitNode(changeNode);
        return listener.getReCacheCellSet();
    }

    @Override
    public String serialize() {
        // Only dagManager is serialized; dagVisit and calculator are transient and come back null.
        // updateData, and rebuild as called from the add and delete methods, recreate the visitor
        // before using it.
        return FpmSerializeUtil.serialize(this);
    }

    @Override
    public void destroy() {
        dagManager.destroy();
    }

    /**
     * 初始化公式有向图内部关系
     */
    private void initFormulaDAGGraphPrivate(ReportCalcModel reportCalcModel, Boolean visitAllNode) {
        try(IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(DAGFormulaManagerV2.class.getSimpleName())){
            span.addTag("Get formula relationship");
            // Values without a formula add no edges, so a cell becomes a node only when some
            // formula names it.
            List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
            for (ReportCalcVal reportCalcVal : dataValList) {
                if (reportCalcVal.getFormula() != null) {
                    initOrUpdateFormulaDAGGraphRelation(reportCalcVal);
                }
            }

            span.addTag("Traverse formula item");
            // visitAllNodes(false) walks the whole graph once; the listener gets !visitAllNode, so
            // the default true becomes false.
            dagVisit = new DAGVisit<>(dagManager);
            ReCalculateNodeVisitListenerV2 listener = new ReCalculateNodeVisitListenerV2(reportCalcModel, !visitAllNode);
            dagVisit.addNodeVisitListener(listener);
            dagVisit.visitAllNodes(false);
        }
    }

    /**
     * 初始化/更新公式有向图关系
     *
     * @param reportCalcVal
     */
    private void initOrUpdateFormulaDAGGraphRelation(ReportCalcVal reportCalcVal) {
        if (reportCalcVal.getFormula() == null) {
            return;
        }
        Formula formula = reportCalcVal.getFormula();
        FormulaOperationVal leftOperation = formula.getLeftVal();
        List<FormulaOperationVal> rightOperationLst = formula.getRightValList();
        String leftOperationName = leftOperation.getName();
        for (FormulaOperationVal formulaOperation : rightOperationLst) {
            // The manager's get is relied on to return a node for every operand name. For example,
            // a left operand A1 with right operands B1 and C1 produces edges A1→B1 and A1→C1.
            dagManager.get(leftOperationName).addEdge(new DAGEdge<>(dagManager.get(formulaOperation.getName())));
        }
        // 合计公式也加入DAG参与排序，但不设置到节点上
        if (!formula.isSummary()) {
            // A summary formula adds edges only, so its left node keeps any formula set by another
            // value.
            dagManager.get(leftOperationName).setFormula(formula);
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

    /**
     * Replacing the manager does not replace dagVisit, which keeps walking the old manager until
     * rebuild or updateData creates a new one.
     */
    public void setDagManager(IDAGManager<String> dagManager) {
        this.dagManager = dagManager;
    }

    public IDAGVisit<String> getDagVisit() {
        return dagVisit;
    }

    public void setDagVisit(IDAGVisit<String> dagVisit) {
        this.dagVisit = dagVisit;
    }

    /**
     * The manager is built and then dropped, and nothing is returned; the walk through
     * ReCalculateNodeVisitListenerV2 over calcModel is the only result.
     */
    public static void visitAll(ReportCalcModel calcModel) {
        DAGFormulaManagerV2 dagFormulaManagerV2 = new DAGFormulaManagerV2();
        dagFormulaManagerV2.batchCacheHandle(calcModel, true);
    }
}
