package kd.tmc.fpm.business.spread.formula;

import kd.tmc.fpm.business.spread.formula.impl.DAGNode;
import kd.tmc.fpm.business.spread.formula.impl.DAGNodeVisitListener;

/**
 * Visit order follows the graph edges, and registered listeners are called for each node visited.
 */
public interface IDAGVisit<T> {

    /**
     * @Desc 添加顶点的遍历监听器
     * @param listener
     */
    public void addNodeVisitListener(DAGNodeVisitListener<T> listener);

    /**
     * @Desc 遍历顶点周围的相连节点，同时是否触发关联顶点遍历
     * @param node
     * @param incidenceNode
     */
    public void visitNode(DAGNode<T> node, boolean incidenceNode);

    /**
     * @Desc 有序遍历初始节点
     * @param initNode
     */
    public void orderVisitNode(DAGNode<T> initNode);

    /**
     * @Desc 有序遍历，可以选择是否关联遍历
     * @param initNode
     */
    public void orderVisitNode(DAGNode<T> initNode, boolean incidenceNode);

    /**
     * @Desc 有序遍历所有的初始节点
     * @param incidenceNode
     */
    public void visitAllNodes(boolean incidenceNode);
    
    /**
     * @Desc 获取某个tag的顶点信息
     * @param t
     * @return kd.tmc.fpm.business.spread.formula.impl.DAGNode<T>
     */
    DAGNode<T> get(T t);

    /**
     * DAG图销毁
     *
     */
    public default void destroy() {};
}
