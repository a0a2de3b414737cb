package kd.tmc.fpm.business.spread.formula;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.tmc.fpm.business.spread.formula.impl.DAGNode;

/**
 * T is the vertex tag type; the listeners here use cell position strings.
 */
public interface IDAGManager<T> {
    /**
     * @Desc 将顶点加入图中
     * @param node
     */
    public void put(DAGNode<T> node);

    /**
     * @Desc 从图中获取顶点
     * @param val
     * @return
     */
    public DAGNode<T> get(T val);

    /**
     * @Desc 判断顶点是否存在
     * @param val
     * @return
     */
    public boolean exist(T val);

    /**
     * @Desc 返回图中的所有入度为0的顶点，这类顶点是图的遍历入口
     * @return
     */
    public Set<DAGNode<T>> getHeadSet();

    /**
     * @Desc 获取以tag为key的顶点Map容器
     * @return
     */
    public Map<T, DAGNode<T>> getVertexMap();

    /**
     * @Desc 获取以tag Hash值为key的顶点Map容器
     * @return
     */
    public Map<T, DAGNode<T>> getRevertMap();

    /**
     * @Desc 返回按照拓扑排序后的顶点排列
     * @return
     */
    public List<DAGNode<T>> getOrderedList();

    /**
     * @Desc 根据哈希值获取顶点
     * @param key
     * @return
     */
    public DAGNode<T> getByRevertMap(T key);

    /**
     * @Desc 重构有向无环图
     * @param changeNodes
     */
    public void rebuild(Set<DAGNode<T>> changeNodes);
    
    /**
     * @Desc 销毁有向无环图，默认不做处理
     */
    public default void destroy() {};
}
