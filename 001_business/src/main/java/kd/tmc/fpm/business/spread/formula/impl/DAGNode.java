/*
 * A graph vertex that holds its key, a weight computed by DAGManager, a set of outgoing edges and
 * an optional formula. Neither equals nor hashCode is overridden, so the sets of nodes used in
 * DAGManager compare nodes by identity, while its maps look them up by val.
 */
package kd.tmc.fpm.business.spread.formula.impl;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.tmc.fpm.business.spread.formula.Formula;

/**
 * 节点
 */
public class DAGNode<T> implements Serializable {

    /**
     * 节点名称
     */
    private T val;

    /**
     * Set by DAGManager to the sum of the lengths of the outgoing edges, so a node with no edges
     * has weight 0.
     */
    private int weight;

    /**
     * 节点边
     */
    private Set<DAGEdge<T>> edges;

    /**
     * 节点公式
     */
    private Formula formula;

    public DAGNode() {
        edges = new HashSet<>();
    }

    public DAGNode(T val) {
        this();
        this.val = val;
    }

    /**
     * The given set is stored as is, without the empty HashSet the other constructors create, so a
     * null set makes addEdge fail.
     */
    public DAGNode(T val, Set<DAGEdge<T>> edges) {
        this.val = val;
        this.edges = edges;
    }

    public T getVal() {
        return val;
    }

    public void setVal(T val) {
        this.val = val;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public Set<DAGEdge<T>> getEdges() {
        return edges;
    }

    public void setEdges(Set<DAGEdge<T>> edges) {
        this.edges = edges;
    }

    /**
     * Adding an edge here does not tell any manager, so a manager's cached checks and weights stay
     * as they were until its own flag is set.
     */
    public void addEdge(DAGEdge<T> edge) {
        edges.add(edge);
    }

    @Override
    public String toString() {
        return Objects.toString(val);
    }

    public Formula getFormula() {
        return formula;
    }

    public void setFormula(Formula formula) {
        this.formula = formula;
    }
}
