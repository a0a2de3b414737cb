package kd.tmc.fpm.business.provider;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Lookup of base data records by entity type and key, without a query per call.
 */
public interface IBaseDataProvider {
    /**
     * 取基础资料
     * @param entityType 基础资料实体类型
     * @param idList 基础资料键值列表
     * @return List<DynamicObject>
     */
    List<DynamicObject> getMultiBaseData(String entityType, List<Object> idList);

    /**
     * 取基础资料
     * @param entityType 基础资料实体类型
     * @param id 基础资料键值
     * @return DynamicObject
     */
    DynamicObject getBaseData(String entityType,Object id);
}
