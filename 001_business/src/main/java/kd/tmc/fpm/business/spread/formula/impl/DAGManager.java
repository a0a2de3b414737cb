/*
 * Keeps a directed graph as a map from key to DAGNode, with edges running from a node to the nodes
 * it points to. Mutations through put, rebuild or a get that creates a node set the reset flag.
 * Each read through getVertexMap, getRevertMap, getOrderedList or getHeadSet calls reset. When the
 * flag is set, reset drops the cached reversed map and ordered list, collects every node that has
 * outgoing edges into headSet, and throws DAGCircleException on a cycle. It then recomputes node
 * weights and edge lengths. The reversed map and the ordered list are built lazily through
 * DAGVisit on the next read.
 */
package kd.tmc.fpm.business.spread.formula.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.tmc.fpm.business.spread.formula.IDAGManager;

public class DAGManager<T> implements IDAGManager<T>, Serializable {

    /**
     * 有向无环图map
     */
    private transient Map<T, DAGNode<T>> vertexMap;

    /**
     * 反向有向无环图
     */
    private transient Map<T, DAGNode<T>> reversedMap;

    /**
     * 拓扑排序后的有向无环图
     */
    private transient List<DAGNode<T>> orderedList;

    /**
     * 存在出边的节点
     */
    private Set<DAGNode<T>> headSet;

    /**
     * 反向有向无环图中存在出边的节点
     */
    private transient Set<DAGNode<T>> revertHeadSet;

    /**
     * 是否重置
     */
    private transient boolean reset = false;

    /**
     * Starts empty, with the reset flag false, so the first read runs no checks until something is
     * added.
     */
    public DAGManager() {
        vertexMap = new HashMap<>(8);
        headSet = new HashSet<>(8);
    }

    /**
     * The given map is used as is, and the flag stays false, so edges already in it are not
     * checked until a later change sets the flag.
     */
    public DAGManager(Map<T, DAGNode<T>> vertexMap) {
        this.vertexMap = vertexMap;
        headSet = new HashSet<>(8);
    }

    @Override
    public void rebuild(Set<DAGNode<T>> headSet) {
        for (DAGNode<T> head : headSet) {
            putAllNodes(head);
        }
        // 触发重新计算
        reset();
    }

    /**
     * 递归添加所有节点
     */
    private void putAllNodes(DAGNode<T> node) {
        // There is no visited check, so a node reached by two paths is put twice, and the nodes
        // reached must form no cycle.
        vertexMap.put(node.getVal(), node);
        for (DAGEdge<T> edge : node.getEdges()) {
            putAllNodes(edge.getDestNode());
        }
        reset = true;
    }

    @Override
    public void put(DAGNode<T> node) {
        // A node with an equal key replaces the one already stored.
        vertexMap.put(node.getVal(), node);
        reset = true;
    }

    @Override
    public DAGNode<T> get(T val) {
        // A miss creates and stores a new node, so chained calls such as get("A1").addEdge(...)
        // never see null. Use exist to test without creating.
        DAGNode<T> node = vertexMap.get(val);
        if (node == null) {
            node = new DAGNode<>(val);
            vertexMap.put(node.getVal(), node);
            reset = true;
        }
        return node;
    }

    @Override
    public boolean exist(T val) {
        // Does not create a node, unlike get.
        DAGNode<T> node = vertexMap.get(val);
        boolean exist = true;
        if (node == null) {
            exist = false;
        }
        return exist;
    }

    @Override
    public Map<T, DAGNode<T>> getVertexMap() {
        // The wrapper blocks writes through the map, but the nodes inside can still be changed,
        // and changing them does not set the flag.
        reset();
        return Collections.unmodifiableMap(vertexMap);
    }

    @Override
    public Map<T, DAGNode<T>> getRevertMap() {
        reset();
        // The reversed map and ordered list are built on demand and cleared by reset after the
        // graph changes, so they are rebuilt on the next read.
        if (reversedMap == null) {
            reverseMap();
        }
        return Collections.unmodifiableMap(reversedMap);
    }

    @Override
    public List<DAGNode<T>> getOrderedList() {
        reset();
        if (orderedList == null) {
            orderMap();
        }
        return Collections.unmodifiableList(orderedList);
    }

    @Override
    public DAGNode<T> getByRevertMap(T val) {
        // Reading the reversed map runs the same reset as the other getters.
        return getRevertMap().get(val);
    }

    /**
     * 重置
     */
    private void reset() {
        // Edges added directly with DAGNode.addEdge do not set the flag, so reset sees them only
        // after some other change has set it.
        if (reset) {
            reset = false;
            reversedMap = null;
            orderedList = null;
            // headSet is refilled in place rather than replaced, so a set returned earlier by
            // getHeadSet changes with it.
            headSet.clear();
            // 收集存在出边的节点
            for (DAGNode<T> node : vertexMap.values()) {
                Set<DAGEdge<T>> edges = node.getEdges();
                if (edges == null || edges.size() == 0) {
                    continue;
                }
                headSet.add(node);
            }
            // 检测是否存在循环依赖
            checkCycle();
            // 统计权重
            HashSet<T> visitedSet = new HashSet<>();
            // The cycle check has already passed here, so the weight recursion always ends.
            // visitedSet keeps each node from being computed more than once.
            for (DAGNode<T> node : vertexMap.values()) {
                calcNodeWeightAndEdgeLen(node, visitedSet);
            }
        }
    }

    /**
     * 检测是否存在循环依赖
     * 1 -> 2 -> 1 循环依赖
     */
    private void checkCycle() {
        // 已检查过的节点集合
        Set<DAGNode<T>> memSet = new HashSet<>(8);
        // memSet is shared across heads, so a head already proven acyclic from an earlier head is
        // skipped.
        for (DAGNode<T> head : headSet) {
            checkCycle(head, memSet);
        }
    }

    private void checkCycle(DAGNode<T> headNode, Set<DAGNode<T>> memSet) {
        if (memSet.contains(headNode)) {
            // 已检查过同一起点
            return;
        }
        // Each head starts with an empty path set; memSet is checked only for heads, not for nodes
        // deeper in the walk.
        checkCycle(new HashSet<>(8), memSet, headNode);
    }

    /**
     * 递归检测循环依赖
     *
     * @param visitedNodeSet 已经访问过的栈
     * @param node           待访问节点
     */
    private void checkCycle(Set<DAGNode<T>> visitedNodeSet, Set<DAGNode<T>> memSet, DAGNode<T> node) {
        // 存在环
        if (visitedNodeSet.contains(node)) {
            // A node already on the current path closes a loop. For 1 → 2 → 1, the path is {1, 2}
            // when the edge back to 1 is followed, so the exception carries "1".
            throw new DAGCircleException(Objects.toString(node.getVal()));
        }
        visitedNodeSet.add(node);
        for (DAGEdge<T> edge : node.getEdges()) {
            checkCycle(visitedNodeSet, memSet, edge.getDestNode());
        }
        // Removing the node on return keeps only the current path in the set. In a diamond A→B,
        // A→C, B→D, C→D, node D is reached twice without being on the same path, so no cycle is
        // reported.
        visitedNodeSet.remove(node);
        memSet.add(node);
    }

    /**
     * 计算拓扑图节点的权重和边的长度
     * 边长度为目标节点权重加1，节点权重为其所有出边长度之和
     *
     * @param node    目标节点
     * @param visitedSet 已经访问过的节点集合
     */
    private void calcNodeWeightAndEdgeLen(DAGNode<T> node, HashSet<T> visitedSet) {
        if (visitedSet.contains(node.getVal())) {
            return;
        }
        Set<DAGEdge<T>> edges = node.getEdges();
        int edgeLenSum = 0;
        for (DAGEdge<T> edge : edges) {
            DAGNode<T> destNode = edge.getDestNode();
            calcNodeWeightAndEdgeLen(destNode, visitedSet);
            // Worked example: C1 has no edges, so its weight is 0. C2→C1 has length 1, so C2 has
            // weight 1. B2→C1 and B2→C2 have lengths 1 and 2, so B2 has weight 3.
            edge.setLen(destNode.getWeight() + 1);
            edgeLenSum += edge.getLen();
        }
        // 计算点权重
        node.setWeight(edgeLenSum);
        visitedSet.add(node.getVal());
    }

    /**
     * 图拓扑排序
     */
    private void orderMap() {
        // The list holds nodes in the order the visitor hands them to the listener during
        // visitAllNodes(false).
        orderedList = new ArrayList<>();
        DAGVisit<T> visit = new DAGVisit<>(this);
        visit.addNodeVisitListener(node -> orderedList.add(node));
        visit.visitAllNodes(false);
    }

    /**
     * 反转原有向无环图
     */
    private void reverseMap() {
        DAGVisit<T> visit = new DAGVisit<>(this);
        // The reversed graph is built in a separate manager from new DAGNode objects keyed by the
        // same values. It carries no formulas and has each edge turned around.
        DAGManager<T> manager = new DAGManager<>();
        visit.addNodeVisitListener(node -> {
            manager.get(node.getVal());
            for (DAGEdge<T> edge : node.getEdges()) {
                DAGNode<T> destNode = edge.getDestNode();
                manager.get(destNode.getVal()).addEdge(new DAGEdge<>(manager.get(node.getVal())));
            }
        });
        visit.visitAllNodes(false);
        // getVertexMap on the new manager runs its reset, so the reversed graph gets its own cycle
        // check, weights and head set before revertHeadSet is read.
        reversedMap = manager.getVertexMap();
        revertHeadSet = manager.getHeadSet();
    }

    /*************************下列方法为序列化使用************************/

    public void setVertexMap(Map<T, DAGNode<T>> vertexMap) {
        // Setting the map does not set the flag, so the new map is not checked until a later
        // change.
        this.vertexMap = vertexMap;
    }

    public Map<T, DAGNode<T>> getReversedMap() {
        return reversedMap;
    }

    public void setReversedMap(Map<T, DAGNode<T>> reversedMap) {
        this.reversedMap = reversedMap;
    }

    public void setOrderedList(List<DAGNode<T>> orderedList) {
        this.orderedList = orderedList;
    }

    public boolean isReset() {
        return reset;
    }

    public void setReset(boolean reset) {
        this.reset = reset;
    }

    @Override
    public Set<DAGNode<T>> getHeadSet() {
        // Unlike the other getters, this returns the live set, not an unmodifiable view.
        reset();
        return headSet;
    }

    public void setHeadSet(Set<DAGNode<T>> headSet) {
        this.headSet = headSet;
    }

    public Set<DAGNode<T>> getRevertHeadSet() {
        return revertHeadSet;
    }

    public void setRevertHeadSet(Set<DAGNode<T>> revertHeadSet) {
        this.revertHeadSet = revertHeadSet;
    }
}
