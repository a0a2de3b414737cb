package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's ORM entry point: flat queries as data sets (with paging and
 * distinct rows) and counts over the stored rows of an entity.
 */
public class ORM {

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return OrmEngine.queryDataSet(entityName, selectFields, filters, null, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top, Distinctable distinctable) {
        return OrmEngine.queryDataSet(entityName, selectFields, filters, orderBys, 0, top, distinctable != null);
    }

    /** Rows from "from" (0-based), at most "length" of them. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int from, int length) {
        return OrmEngine.queryDataSet(entityName, selectFields, filters, orderBys, from, length, false);
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return OrmEngine.count(entityName, filters);
    }
}
