/*
 * Base class that holds preloaded base data records and answers lookups from memory. Subclasses
 * fill baseDataMap in their constructors, and the two getters only read that map, never the
 * database.
 */
package kd.tmc.fpm.business.provider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class FpmBaseDataProvider implements IBaseDataProvider{
    //key：基础资料实体类型, value:dataMap <基础资料键值,实体对象>
    protected Map<String, Map<Object, DynamicObject>> baseDataMap = new HashMap<>(16);

    @Override
    public List<DynamicObject> getMultiBaseData(String entityType, List<Object> idList) {
        // Returns records in the order of idList, skipping ids that have no loaded record. An
        // unknown entity type or a null or empty idList gives an empty list, never null.
        List<DynamicObject> dataList = new ArrayList<>();
        if (idList == null || idList.size() == 0) {
            return dataList;
        }
        Map<Object, DynamicObject> dataMap = baseDataMap.get(entityType);
        if (dataMap == null) {
            return dataList;
        }
        DynamicObject data;
        for (Object id : idList) {
            // Lookup uses equals, so the id must match the stored key's type: the primary key
            // value in id-based subclasses, or the name string in name-based ones.
            data = dataMap.get(id);
            if(data!=null){
                dataList.add(data);
            }
        }
        return dataList;
    }

    @Override
    public DynamicObject getBaseData(String entityType, Object id) {
        if(id==null){
            return null;
        }
        Map<Object, DynamicObject> dataMap = baseDataMap.get(entityType);
        DynamicObject data = null;
        if (dataMap != null) {
            data = dataMap.get(id);
        }
        return data;
    }

    /**
     * Returns the live map, not a copy, so changes made through it affect later lookups.
     */
    public Map<String, Map<Object, DynamicObject>> getBaseDataMap() {
        return baseDataMap;
    }

    public void setBaseDataMap(Map<String, Map<Object, DynamicObject>> baseDataMap) {
        this.baseDataMap = baseDataMap;
    }
}
