package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's delete service: removes stored objects (with their entries
 * and multi-value rows) directly, without running an operation.
 */
public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    /** Deletes the objects matching the filters; returns how many were deleted. */
    public static int delete(String entityName, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        return OrmEngine.delete(type, OrmEngine.queryIds(type, filters, null, -1));
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        MainEntityType main = type instanceof MainEntityType ? (MainEntityType) type : EntityMetadataCache.getDataEntityType(type.getName());
        OrmEngine.delete(main, Arrays.asList(pks));
    }
}
