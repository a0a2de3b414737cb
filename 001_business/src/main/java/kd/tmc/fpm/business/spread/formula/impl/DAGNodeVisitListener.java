package kd.tmc.fpm.business.spread.formula.impl;

/**
 * 节点访问监听器
 *
 */
public interface DAGNodeVisitListener<T> {

    /**
     * 处理访问到的节点
     *
     * @param node
     */
    void visit(DAGNode<T> node);
}
