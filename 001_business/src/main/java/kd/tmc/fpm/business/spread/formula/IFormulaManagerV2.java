package kd.tmc.fpm.business.spread.formula;

import java.util.List;

import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CellDataSource;

/**
 * @Description 公式管理器，管理套打关联公式的DAG，在相关顶点值更新后，
 *             自动计算关联节点的值。
 */
public interface IFormulaManagerV2 {

    /**
     * @Desc 根据顶点值对象的更新，重新计算被关联顶点的值，并返回被关联的顶点
     * @param cacheCell 顶点值对象
     * @return
     */
    public List<CacheCell> updateData(CacheCell cacheCell, CellDataSource dataSource);

    /**
     * @Desc 单元格添加关联公式
     * @param sourceCell
     * @param targetCell
     * @return
     */
    public List<CacheCell> addFormulaRelation(CacheCell sourceCell, CacheCell targetCell, CellDataSource dataSource);
    
    /**
     * @Desc 删除sourceCell和targetCell关联关系
     * @param sourceCell
     * @param targetCell
     */
    public List<CacheCell> deleteFormulaRelation(CacheCell sourceCell, CacheCell targetCell, CellDataSource dataSource);

    /**
     * @Desc 将公式管理器序列化成字符串形式
     */
    public String serialize();

    /**
     * @Desc 释放各种资源
     */
    public void destroy();
}
