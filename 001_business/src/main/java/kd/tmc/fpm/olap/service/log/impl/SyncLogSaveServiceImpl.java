/*
 * Saves sync logs as fpm_shreksynclog records and converts them back, storing both enums as their
 * names in text fields. create inserts a batch. queryWaitSyncLogs reads one system's WAIT_SYNC
 * entries in id order. updateSyncStatus reloads entries by id and changes only their status and
 * message.
 */
package kd.tmc.fpm.olap.service.log.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.olap.enums.ShrekSyncStatus;
import kd.tmc.fpm.olap.enums.SyncLogType;
import kd.tmc.fpm.olap.model.ShrekSyncLog;
import kd.tmc.fpm.olap.service.log.SyncLogSaveService;

/**
 * 多维同步日志以实体 fpm_shreksynclog 保存
 */
public class SyncLogSaveServiceImpl implements SyncLogSaveService {

    private static final String ENTITY_NAME = "fpm_shreksynclog";
    /**
     * Every property that queryWaitSyncLogs reads from a loaded record is listed here.
     */
    private static final String SELECT_FIELDS = "id,systemid,entityid,entityname,logtype,syncstatus,message,createtime";

    @Override
    public void create(List<ShrekSyncLog> logList) {
        // Null or empty input returns before any record is built, so nothing is saved.
        if (EmptyUtil.isEmpty(logList)) {
            return;
        }
        // All entries in one call share this timestamp; any createTime already on a log is not
        // used.
        Date now = new Date();
        DynamicObject[] logObjs = new DynamicObject[logList.size()];
        for (int i = 0; i < logList.size(); i++) {
            ShrekSyncLog log = logList.get(i);
            DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            logObj.set("systemid", log.getSystemId());
            logObj.set("entityid", log.getEntityId());
            logObj.set("entityname", log.getEntityName());
            // name() is called on both enums, so logType and syncStatus must be set on every log,
            // or this line throws NullPointerException.
            logObj.set("logtype", log.getLogType().name());
            logObj.set("syncstatus", log.getSyncStatus().name());
            logObj.set("message", log.getMessage());
            logObj.set("createtime", now);
            logObjs[i] = logObj;
        }
        SaveServiceHelper.save(logObjs);
    }

    @Override
    public List<ShrekSyncLog> queryWaitSyncLogs(Long systemId) {
        // Filters on the system id and on the WAIT_SYNC name together, so entries already marked
        // SYNC_DONE or SYNC_FAILED are not returned.
        DynamicObject[] logObjs = BusinessDataServiceHelper.load(ENTITY_NAME, SELECT_FIELDS, new QFilter[]{
                new QFilter("systemid", "=", systemId).and("syncstatus", "=", ShrekSyncStatus.WAIT_SYNC.name())});
        List<ShrekSyncLog> logList = new ArrayList<>(logObjs.length);
        for (DynamicObject logObj : logObjs) {
            ShrekSyncLog log = new ShrekSyncLog();
            log.setId(logObj.getLong("id"));
            log.setSystemId(logObj.getLong("systemid"));
            log.setEntityId(logObj.getLong("entityid"));
            log.setEntityName(logObj.getString("entityname"));
            // valueOf throws IllegalArgumentException unless the stored text is an exact constant
            // name, such as one written by name() in create.
            log.setLogType(SyncLogType.valueOf(logObj.getString("logtype")));
            log.setSyncStatus(ShrekSyncStatus.valueOf(logObj.getString("syncstatus")));
            log.setMessage(logObj.getString("message"));
            log.setCreateTime(logObj.getDate("createtime"));
            logList.add(log);
        }
        // id按生成顺序递增，同一实体以最后一条日志为准
        logList.sort(Comparator.comparing(ShrekSyncLog::getId));
        return logList;
    }

    @Override
    public void updateSyncStatus(List<ShrekSyncLog> logList) {
        if (EmptyUtil.isEmpty(logList)) {
            return;
        }
        // When ids repeat, the later log wins because the merge function keeps the second value;
        // without a merge function toMap would throw on a duplicate key.
        Map<Long, ShrekSyncLog> logMap = logList.stream()
                .collect(Collectors.toMap(ShrekSyncLog::getId, Function.identity(), (a, b) -> b));
        // Loads the records by primary key through the entity's metadata type. Only syncstatus and
        // message are then changed before the single save.
        DynamicObject[] logObjs = BusinessDataServiceHelper.load(logMap.keySet().toArray(),
                MetadataServiceHelper.getDataEntityType(ENTITY_NAME));
        Arrays.stream(logObjs).forEach(logObj -> {
            ShrekSyncLog log = logMap.get(logObj.getLong("id"));
            logObj.set("syncstatus", log.getSyncStatus().name());
            logObj.set("message", log.getMessage());
        });
        SaveServiceHelper.save(logObjs);
    }
}
