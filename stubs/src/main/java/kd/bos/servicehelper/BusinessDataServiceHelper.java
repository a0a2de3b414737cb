package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's business data service: loads whole entity objects (head,
 * entries, multi-value fields; references load when read) and makes new ones. The stand-in
 * always loads all fields; the selected fields given by callers only name what they read.
 */
public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    static MainEntityType mainType(DynamicObjectType type) {
        if (type instanceof MainEntityType) {
            return (MainEntityType) type;
        }
        return EntityMetadataCache.getDataEntityType(type.getName());
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return OrmEngine.load(EntityMetadataCache.getDataEntityType(entityName), filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return OrmEngine.load(EntityMetadataCache.getDataEntityType(entityName), filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        return OrmEngine.load(EntityMetadataCache.getDataEntityType(entityName), filters, orderBy, top);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return OrmEngine.loadByIds(mainType(type), pks == null ? Collections.emptyList() : Arrays.asList(pks));
    }

    /** The object with the id; fails when it is not stored. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(pk, EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        DynamicObject obj = OrmEngine.loadReference(mainType(type), pk);
        if (obj == null) {
            throw new KDBizException(String.format("数据不存在或已被删除：%s %s", type.getName(), pk));
        }
        return obj;
    }

    /** The first matching object, or null. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objs = OrmEngine.load(EntityMetadataCache.getDataEntityType(entityName), filters, null, 1);
        return objs.length == 0 ? null : objs[0];
    }

    /** The object with the id, or null when it is not stored. */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return OrmEngine.loadReference(EntityMetadataCache.getDataEntityType(entityName), pk);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }
}
