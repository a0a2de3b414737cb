/*
 * Directed edge to a destination node, carrying an integer length.
 */
package kd.tmc.fpm.business.spread.formula.impl;

import java.io.Serializable;
import java.util.Objects;

public class DAGEdge<T> implements Serializable {
    private DAGNode<T> destNode;

    private int len;

    public DAGEdge() {
    }

    public DAGEdge(DAGNode<T> destNode) {
        this.destNode = destNode;
    }

    public DAGEdge(DAGNode<T> destNode, int len) {
        this.destNode = destNode;
        this.len = len;
    }

    public DAGNode<T> getDestNode() {
        return destNode;
    }

    public void setDestNode(DAGNode<T> destNode) {
        this.destNode = destNode;
    }

    public int getLen() {
        return len;
    }

    public void setLen(int len) {
        this.len = len;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DAGEdge<?> edge = (DAGEdge<?>) o;
        return Objects.equals(destNode, edge.destNode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(destNode);
    }

    @Override
    public String toString() {
        // Prints destination, colon, length, such as X:2.
        return destNode + ":" + len;
    }
}
