package kd.tmc.fbp.common.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the treasury base library's data helper: loading, saving, counting entity objects
 * through the host's data services, and building the rows of multi-value base data fields.
 */
public class TmcDataServiceHelper {

    private TmcDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters, orderBy);
    }

    /** One page of the matching objects: page pageIndex (0-based) of pageSize objects. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int pageIndex, int pageSize) {
        return OrmEngine.load(EntityMetadataCache.getDataEntityType(entityName), filters, orderBy, pageIndex * pageSize, pageSize);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return BusinessDataServiceHelper.load(pks, type);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName, selectProperties);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return BusinessDataServiceHelper.loadSingle(pk, type);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entityName, selectProperties, filters);
    }

    /** The objects with the given ids, by id. */
    public static Map<Long, DynamicObject> loadDataAndMapById(String entityName, Collection<?> ids) {
        Map<Long, DynamicObject> map = new HashMap<>();
        if (ids == null || ids.isEmpty()) {
            return map;
        }
        for (DynamicObject obj : BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entityName))) {
            map.put(((Number) OrmEngine.key(obj.getPkValue())).longValue(), obj);
        }
        return map;
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        return SaveServiceHelper.save(dataEntities);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return OrmEngine.exists(entityName, filters);
    }

    public static boolean exists(Object pk, String entityName) {
        return OrmEngine.exists(entityName, new QFilter[]{new QFilter("id", "=", pk)});
    }

    public static int count(String entityName, QFilter[] filters) {
        return OrmEngine.count(entityName, filters);
    }

    /** New rows of the object's multi-value base data field, one per given base data object. */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject dataEntity, String propName, DynamicObject[] values) {
        return generateMultiPropValue(dataEntity, dataEntity.getDynamicObjectType(), propName, values);
    }

    public static DynamicObjectCollection generateMultiPropValue(DynamicObject dataEntity, DynamicObjectType type, String propName, DynamicObject[] values) {
        DynamicProperty prop = type.getProperty(propName);
        if (!(prop instanceof DynamicCollectionProperty)) {
            throw new KDBizException(String.format("%s中没有多选基础资料字段%s", type.getName(), propName));
        }
        DynamicObjectType itemType = ((DynamicCollectionProperty) prop).getItemType();
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, dataEntity);
        if (values != null) {
            for (DynamicObject value : values) {
                if (value == null) {
                    continue;
                }
                DynamicObject row = new DynamicObject(itemType);
                row.set("fbasedataid", value);
                rows.add(row);
            }
        }
        return rows;
    }
}
