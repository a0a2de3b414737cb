/*
 * Eventual-consistency handler that records the sync status and version of each listed data id of
 * one source entity type in tmc_fpm_syncdata. It reads the entity type, the id and version maps
 * and the operation type from a CommonParam shaped like the one registerSyncUpdate in
 * FpmCollectService builds.
 */
package kd.tmc.fpm.business.service.rpc.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 本地消息表 源单同步数据更新服务实现：按操作类型登记源单的同步状态（UPDATE 已同步，DISCARD 已废弃）
 */
public class FpmETLUpdateDataService extends EventualConsistencyService {

    private static final String SYNC_DATA_ENTITY = "tmc_fpm_syncdata";

    @Override
    public DtxResponse execute(Object params, Object context) throws Exception {
        CommonParam commonParam = (CommonParam) params;
        String entityType = (String) commonParam.get("__ENTITY_TYPE");
        List<Map<String, Object>> syncDataList = (List<Map<String, Object>>) commonParam.get("__DATA");
        // DISCARD maps to status 2 and any other operation, UPDATE included, to 1; the collector
        // treats only status 0 or a missing row as waiting, so both values mark the bill as
        // handled.
        int status = "DISCARD".equals(commonParam.get("__OPERATE_TYPE")) ? 2 : 1;

        // Ids are read through Number, so Integer and Long values both work.
        List<Long> dataIds = syncDataList.stream().map(data -> ((Number) data.get("__KEY_DATA_ID")).longValue()).collect(Collectors.toList());
        Map<Long, DynamicObject> syncDataMap = new HashMap<>(dataIds.size());
        for (DynamicObject syncData : BusinessDataServiceHelper.load(SYNC_DATA_ENTITY, "entitytype,dataid,version,status",
                new QFilter[]{new QFilter("entitytype", "=", entityType), new QFilter("dataid", "in", dataIds)})) {
            syncDataMap.put(syncData.getLong("dataid"), syncData);
        }
        for (Map<String, Object> data : syncDataList) {
            // Existing rows are updated in place, and a missing row is created once per id; if an
            // id repeats in the list, its last version wins.
            DynamicObject syncData = syncDataMap.computeIfAbsent(((Number) data.get("__KEY_DATA_ID")).longValue(), dataId -> {
                DynamicObject newSyncData = BusinessDataServiceHelper.newDynamicObject(SYNC_DATA_ENTITY);
                newSyncData.set("entitytype", entityType);
                newSyncData.set("dataid", dataId);
                return newSyncData;
            });
            syncData.set("version", data.get("__KEY_VERSION"));
            syncData.set("status", status);
        }
        // A single save writes both updated and newly created rows.
        SaveServiceHelper.save(syncDataMap.values().toArray(new DynamicObject[0]));

        return new CommonDtxResponse();
    }

}
