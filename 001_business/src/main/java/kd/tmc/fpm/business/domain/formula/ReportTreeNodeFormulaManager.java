/*
 * Builds a dependency graph of TreeNode values from a list of formulas, with an edge from each
 * formula's left operand to each of its right operands, and reports which nodes are affected when
 * some nodes change. The constructor indexes the formulas by left operand and fills the graph
 * once. Each query then makes a fresh DAGVisit over that graph, with a listener that gathers the
 * visited nodes. updateData returns only what the calculation listener gathers, while
 * findEffectData also returns the inputs themselves and then widens the result through
 * fillRelateNode.
 */
package kd.tmc.fpm.business.domain.formula;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationValUp;
import kd.tmc.fpm.business.spread.formula.IDAGManager;
import kd.tmc.fpm.business.spread.formula.IDAGVisit;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.spread.formula.impl.DAGEdge;
import kd.tmc.fpm.business.spread.formula.impl.DAGManager;
import kd.tmc.fpm.business.spread.formula.impl.DAGNode;
import kd.tmc.fpm.business.spread.formula.impl.DAGVisit;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

import org.apache.commons.collections.CollectionUtils;

/**
 * desc 填报科目公式管理器
 */
public class ReportTreeNodeFormulaManager implements IReportFormulaManager<TreeNode> {

    /**
     * 有向无环图的管理器
     */
    private IDAGManager<TreeNode> dagManager = new DAGManager<>();
    /**
     * 有向无环图的遍历器
     */
    private IDAGVisit<TreeNode> dagVisit;

    /**
     * Formulas whose operands name TreeNode values; initDAGManager reads them once to build the
     * graph.
     */
    private List<Formula> formulaList;

    /**
     * 公式info缓存
     */
    private Map<TreeNode, Formula> formulaMap;

    public ReportTreeNodeFormulaManager(List<Formula> formulaList) {
        this.formulaList = formulaList;
        // Keyed by the left operand's name cast to TreeNode. Collectors.toMap throws
        // IllegalStateException if two formulas share a left operand.
        this.formulaMap = formulaList.stream().collect(Collectors.toMap(item -> (TreeNode) item.getLeftValUp().getName(), Function.identity()));
        // Must run after formulaList is assigned, since the graph is built from it.
        initDAGManager();
    }

    /**
     * 该方法已弃用，应使用 kd.tmc.fpm.business.domain.formula.SubjectFindReportTreeNodeFormulaManager#findEffectData(java.util.List)
     */
    @Override
    @Deprecated
    public List<TreeNode> findEffectData(List<TreeNode> sourceDataList) {
        // A fresh visitor per call, so only this call's listener receives the visits.
        dagVisit = new DAGVisit<>(dagManager);
        CollectTreeNodeVisitListener listener = new CollectTreeNodeVisitListener();
        dagVisit.addNodeVisitListener(listener);
        //保存需要参与运算的节点（如果只改变当前科目，则仅当前科目的值会发生改变，所以一定参与运算）
        Set<TreeNode> reCalcValSet = new HashSet<>(16);
        for (TreeNode member : sourceDataList) {
            DAGNode<TreeNode> changeNode = dagManager.get(member);
            // Added before the null check, so every input is in the result even when get returns
            // null for it.
            reCalcValSet.add(member);
            if (changeNode == null) {
                continue;
            }
            dagVisit.orderVisitNode(changeNode);
        }
        reCalcValSet.addAll(listener.getReCalcValSet());
        //补全有关联的节点
        fillRelateNode(reCalcValSet, new HashSet<>(sourceDataList));
        return new ArrayList<>(reCalcValSet);
    }

    private void fillRelateNode(Set<TreeNode> relateNodes, Set<TreeNode> sourceDataSet) {
        // Iterates a sorted snapshot while relateNodes keeps growing, which avoids
        // ConcurrentModificationException; nodes added during the walk are not used as new
        // starting points here.
        List<TreeNode> sourceNodes = getOrderRelateNodeList(relateNodes);
        Map<TreeNode, DAGNode<TreeNode>> vertexMap = dagManager.getVertexMap();
        for (TreeNode treeNode : sourceNodes) {
            DAGNode<TreeNode> treeNodeDAGNode = vertexMap.get(treeNode);
            if (EmptyUtil.isEmpty(treeNodeDAGNode)) {
                continue;
            }
            doFillRelateNode(relateNodes, treeNodeDAGNode, sourceDataSet);
        }
    }

    private List<TreeNode> getOrderRelateNodeList(Set<TreeNode> relateNodes) {
        List<DAGNode<TreeNode>> orderedList = dagManager.getOrderedList();
        // Maps each node to its first index in the graph's ordered list; putIfAbsent keeps the
        // earliest index if a value repeats. Nodes not in the list default to 0, so with ordered
        // list [A, B, C] and set {C, X}, X (0) sorts before C (2).
        Map<TreeNode, Integer> orderMap = new HashMap<>(orderedList.size());
        for (int i = 0; i < orderedList.size(); i++) {
            orderMap.putIfAbsent(orderedList.get(i).getVal(), i);
        }
        return relateNodes.stream()
                .sorted(Comparator.comparing(treeNode -> orderMap.getOrDefault(treeNode, 0)))
                .collect(Collectors.toList());
    }

    /**
     * Adds the node to both sets. Only if at least one direct successor is already in
     * sourceDataSet does it recurse, and then into every successor, not only the matching ones.
     * E.g. A has edges to B and C and only B is in the set: A, B and C all land in the result; if
     * neither were, only A is added. Termination relies on the graph being acyclic.
     */
    private void doFillRelateNode(Set<TreeNode> relateTreeNode, DAGNode<TreeNode> treeNodeDAGNode, Set<TreeNode> sourceDataSet) {
        TreeNode treeNodeDAGNodeVal = treeNodeDAGNode.getVal();
        relateTreeNode.add(treeNodeDAGNodeVal);
        // Marking the node as a source lets later checks on its predecessors count it as a match.
        sourceDataSet.add(treeNodeDAGNodeVal);
        Set<DAGEdge<TreeNode>> edges = treeNodeDAGNode.getEdges();
        if (EmptyUtil.isEmpty(edges)) {
            return;
        }
        List<TreeNode> treeNodeList = edges.stream().map(DAGEdge::getDestNode)
                .map(DAGNode::getVal)
                .filter(sourceDataSet::contains)
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(treeNodeList)) {
            return;
        }
        for (DAGEdge<TreeNode> edge : edges) {
            DAGNode<TreeNode> destNode = edge.getDestNode();
            //更新关联数据
            doFillRelateNode(relateTreeNode, destNode, sourceDataSet);
        }

    }

    /**
     * 该方法用于获取改变一个计算节点时，需要重新计算的数据
     */
    @Override
    public List<TreeNode> updateData(TreeNode updateVal) {
        List<TreeNode> updateValList = new ArrayList<>(1);
        updateValList.add(updateVal);
        return updateData(updateValList);
    }

    /**
     * 该方法用于获取改变多个计算节点时，需要重新计算的数据
     */
    @Override
    public List<TreeNode> updateData(List<TreeNode> updateValList) {
        // try-with-resources closes the trace span even if the traversal throws; the tags only
        // mark progress.
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("ReportTreeNodeFormulaManager_updateData_method")) {
            span.addTag("ReportTreeNodeFormulaManager_updateData_method_step1");
            dagVisit = new DAGVisit<>(dagManager);
            // The listener shares the formula index built in the constructor.
            CalcTreeNodeVisitListener listener = new CalcTreeNodeVisitListener(formulaMap);
            span.addTag("ReportTreeNodeFormulaManager_updateData_method_step2-3");
            dagVisit.addNodeVisitListener(listener);
            span.addTag("ReportTreeNodeFormulaManager_updateData_method_step2");
            for (TreeNode updateVal : updateValList) {
                span.addTag("ReportTreeNodeFormulaManager_updateData_method_step2-1");
                DAGNode<TreeNode> changeNode = dagManager.get(updateVal);
                // Unlike findEffectData, skipped inputs are not added to the result; only what the
                // listener collects is returned.
                if (changeNode == null) {
                    continue;
                }
                span.addTag("ReportTreeNodeFormulaManager_updateData_method_step2-2");
                dagVisit.orderVisitNode(changeNode, true);
            }
            return new ArrayList<>(listener.getReCalcValSet());
        }
    }

    private void initDAGManager() {
        for (Formula formula : formulaList) {
            // The casts require every operand to be a FormulaOperationValUp over TreeNode; any
            // other operand type fails with ClassCastException.
            FormulaOperationValUp<TreeNode> leftOperation = (FormulaOperationValUp<TreeNode>) formula.getLeftValUp();
            List<IFormulaOperator> rightOperationLst = formula.getRightValListS();
            for (IFormulaOperator formulaOperation : rightOperationLst) {
                FormulaOperationValUp<TreeNode> valUp = (FormulaOperationValUp<TreeNode>) formulaOperation;
                //左 -> 右
                dagManager.get(leftOperation.getName()).addEdge(new DAGEdge(dagManager.get(valUp.getName())));
            }
        }
        // Each query method replaces this visitor with a fresh one before use.
        dagVisit = new DAGVisit<>(dagManager);
    }
}
