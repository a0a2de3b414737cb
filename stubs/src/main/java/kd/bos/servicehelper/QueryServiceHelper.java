package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's query service: flat queries of an entity's stored rows. The
 * selected fields ("id,name,entryentity.subject.number alias") become the names of the result
 * values; references give their id.
 */
public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return OrmEngine.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return OrmEngine.query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return OrmEngine.query(entityName, selectFields, filters, orderBys, top);
    }

    /** The first row, or null when none matches. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = OrmEngine.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return OrmEngine.queryDataSet(entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return OrmEngine.queryDataSet(entityName, selectFields, filters, orderBys, top);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return OrmEngine.exists(entityName, filters);
    }

    public static boolean exists(String entityName, Object pk) {
        return OrmEngine.exists(entityName, new QFilter[]{new QFilter("id", "=", pk)});
    }

    /** The ids of the matching heads, ordered, at most top of them (top &lt;= 0: all). */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        return OrmEngine.queryIds(EntityMetadataCache.getDataEntityType(entityName), filters, orderBys, top);
    }
}
