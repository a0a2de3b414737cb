package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.OrmEngine;

/**
 * Stand-in for the host platform's save service: stores objects directly (no operation run),
 * inserting new objects and rows and updating changed ones, in one transaction.
 */
public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** Saves the objects; returns them (with their ids set). */
    public static Object[] save(DynamicObject[] dataEntities) {
        OrmEngine.save(dataEntities);
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        OrmEngine.save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        OrmEngine.save(new DynamicObject[]{dataEntity});
    }
}
