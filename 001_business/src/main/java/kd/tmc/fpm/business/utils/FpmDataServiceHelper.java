/*
 * Looks up business data by filter: loadSingle finds one matching id with a light query and then
 * loads the full object, and count returns the number of matches.
 */
package kd.tmc.fpm.business.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FpmDataServiceHelper {

    private static final String FPM_DATA_SERVICE_HELPER_LOAD = "FpmDataServiceHelper.load";

    public static DynamicObject loadSingle(String entityName, QFilter[] filters){
        List<Object> idList = new ArrayList<>(1);
        // Only the id column is read and at most one row is fetched; with no sort order, which
        // match is picked when several exist is not fixed.
        try (DataSet ds = ORM.create()
                .queryDataSet(FPM_DATA_SERVICE_HELPER_LOAD, entityName, "id", filters, null, 1, WithEntityEntryDistinctable.get())) {
            if (ds.hasNext()) {
                Row row = ds.next();
                idList.add(row.get(0));
            }
        }
        // No match gives null rather than an exception.
        if (idList.isEmpty()) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(idList.get(0),entityName);
    }

    public static int count(String entityName, QFilter[] filters){
        ORM orm = ORM.create();
        return orm.count(entityName,entityName, filters);
    }

}
