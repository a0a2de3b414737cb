/*
 * Walks a directed acyclic graph held by an IDAGManager and reports reached nodes to
 * DAGNodeVisitListener callbacks. Each walk is a recursive depth-first search that records visited
 * values in a set, so a node reachable along several paths is reported once. The flag chooses
 * whether a node is reported before or after its successors. orderVisitNode instead collects the
 * nodes reachable from the start value's reverse-map entry, then reports them in the manager's
 * ordered-list sequence. Manager and listeners are transient, so neither survives serialization.
 */
package kd.tmc.fpm.business.spread.formula.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.spread.formula.IDAGManager;
import kd.tmc.fpm.business.spread.formula.IDAGVisit;

public class DAGVisit<T> implements IDAGVisit<T> , Serializable {
    /**
     * 管理器
     */
    private transient IDAGManager<T> manager;

    /**
     * 访问监听列表
     */
    private transient List<DAGNodeVisitListener<T>> listeners;

    public DAGVisit(IDAGManager<T> dagManager) {
        this.manager = dagManager;
        this.listeners = new ArrayList<>();
    }

    @Override
    public void addNodeVisitListener(DAGNodeVisitListener<T> listener) {
        listeners.add(listener);
    }

    @Override
    public void visitNode(DAGNode<T> startNode, boolean isFirstVisit) {
        // Each call starts a fresh visited set, so repeated calls report the same nodes again.
        visitNode(startNode, new HashSet<>(), isFirstVisit, listeners);
    }

    @Override
    public void orderVisitNode(DAGNode<T> startNode) {
        orderVisitNode(startNode, false);
    }

    @Override
    public void orderVisitNode(DAGNode<T> startNode, boolean ignoreCurrentNode) {
        Set<T> visitedNodeSet = new HashSet<>();
        // The walk starts from the reverse-map node for the start value; when there is no such
        // entry, nothing is reported.
        DAGNode<T> reversedNode = manager.getByRevertMap(startNode.getVal());
        if(reversedNode == null){
            return;
        }
        // This pass only gathers reachable values through a private listener; registered listeners
        // are not called yet.
        visitNode(reversedNode, new HashSet<>(), true, Collections.singletonList(node -> visitedNodeSet.add(node.getVal())));
        DAGNode<T> node;
        for (Iterator<DAGNode<T>> it = manager.getOrderedList().iterator(); it.hasNext();) {
            node = it.next();
            // ignoreCurrentNode compares by reference, so only the exact startNode instance is
            // skipped; nodes outside the gathered set are skipped too.
            if((ignoreCurrentNode && node == startNode) || !visitedNodeSet.contains(node.getVal())){
                continue;
            }
            notifyNodeVisited(listeners, node);
        }
    }

    @Override
    public void visitAllNodes(boolean isFirstVisit) {
        List<DAGNode<T>> sortedNodeList = new ArrayList<>(manager.getVertexMap().values());
        // 顶点遍历顺序要按权值从大到小处理
        sortedNodeList.sort((o1, o2) -> o2.getWeight() - o1.getWeight());
        // One set is shared across all start nodes, so a node already reached from a heavier root
        // is not reported again when its own turn comes.
        Set<T> visitedNode = new HashSet<>();
        for (DAGNode<T> node : sortedNodeList) {
            visitNode(node, visitedNode, isFirstVisit, listeners);
        }
    }

    @Override
    public DAGNode<T> get(T val) {
        return manager.get(val);
    }

    /**
     * 递归访问节点
     * @param node          节点
     * @param visitedNode   已访问节点
     * @param isFirstVisit  是否先访问父节点，否则先访问子节点
     */
    private void visitNode(DAGNode<T> node, Set<T> visitedNode, boolean isFirstVisit, List<DAGNodeVisitListener<T>> listeners) {
        //访问过的结点不处理
        if (visitedNode.contains(node.getVal())) {
            return;
        }
        //记录访问过的结点
        visitedNode.add(node.getVal());
        // 是否先访问父节点，如果是，就先处理父节点
        if(isFirstVisit) {
            notifyNodeVisited(listeners, node);
        }
        // 遍历以当前结点为 起始结点 的所有有向路径
        Set<DAGEdge<T>> edges = node.getEdges();
        if (edges != null && edges.size() > 0) {
            // 按权值从大到小处理
            List<DAGEdge<T>> sortedList = new ArrayList<>(edges);
            // Longer edges are followed first; e.g. with lengths 3 and 1, the walk goes down the
            // length-3 branch before the other.
            sortedList.sort((o1, o2) -> o2.getLen() - o1.getLen());
            for (DAGEdge<T> edge : sortedList) {
                // 目的结点
                DAGNode<T> destNode = edge.getDestNode();
                visitNode(destNode, visitedNode, isFirstVisit, listeners);
            }
        }
        // 否则需要等子节点全部都访问后才访问父节点
        if(!isFirstVisit) {
            notifyNodeVisited(listeners, node);
        }
    }

    /**
     * 通知节点被访问了
     */
    private void notifyNodeVisited(List<DAGNodeVisitListener<T>> listeners, DAGNode<T> node) {
        // A null list, possible after setListeners(null) or deserialization, makes notification a
        // no-op.
        if(listeners != null) {
            for (DAGNodeVisitListener<T> listener : listeners) {
                listener.visit(node);
            }
        }
    }

    public List<DAGNodeVisitListener<T>> getListeners() {
        return listeners;
    }

    public void setListeners(List<DAGNodeVisitListener<T>> listeners) {
        this.listeners = listeners;
    }
}
