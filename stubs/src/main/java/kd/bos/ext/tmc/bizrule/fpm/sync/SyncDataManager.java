package kd.bos.ext.tmc.bizrule.fpm.sync;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the treasury extension's sync state store of one source bill type, read from the
 * stored rows of the host entity tmc_fpm_syncdata (entitytype, dataid, version, status).
 */
public class SyncDataManager {

    private final String entityType;

    public SyncDataManager(String entityType) {
        this.entityType = entityType;
    }

    public String getEntityType() {
        return entityType;
    }

    /** The stored sync states of the given bills of this type; bills without one are left out. */
    public List<SyncData> getSyncInfo(List<Long> dataIds) {
        List<SyncData> result = new ArrayList<>();
        if (dataIds == null || dataIds.isEmpty()) {
            return result;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("tmc_fpm_syncdata", "dataid, version, status",
                new QFilter[]{new QFilter("entitytype", "=", entityType), new QFilter("dataid", "in", dataIds)});
        for (DynamicObject row : rows) {
            result.add(new SyncData(row.getLong("dataid"), row.getInt("version"), row.getInt("status")));
        }
        return result;
    }
}
