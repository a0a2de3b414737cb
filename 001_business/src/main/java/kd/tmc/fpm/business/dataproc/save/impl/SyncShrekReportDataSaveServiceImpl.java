/*
 * Wraps another IDataSaveService so that each insert or update of report data or control amount
 * records first writes sync log entries for the multidimensional store, then passes the same
 * arguments to the wrapped service. Each public save or update method calls syncShrekIfNeed with
 * INSERT or UPDATE before delegating, so the logs are written ahead of the underlying write.
 * syncShrekIfNeed groups the records by system id through the nested SyncInfo factories. It turns
 * each group into ShrekSyncLog rows via getShrekSyncLogList, stores them with the inherited log
 * save service and registers a listener per system.
 */
package kd.tmc.fpm.business.dataproc.save.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.db.DBRoute;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.domain.SqlEntity;
import kd.tmc.fpm.business.dataproc.save.domain.UpdateResult;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.DataParamFillBack;
import kd.tmc.fpm.olap.enums.SyncLogType;
import kd.tmc.fpm.olap.model.ShrekSyncLog;

import org.apache.commons.collections4.MapUtils;

/**
 * description: 保存报表数据时，同步数据到多维的实现类
 */
public class SyncShrekReportDataSaveServiceImpl extends AbstractShrekSyncService implements IDataSaveService {

    /**
     * The wrapped service that does the real persistence; every method here finishes by delegating
     * to it with unchanged arguments and returns its result as-is.
     */
    private IDataSaveService dataSaveService;

    /**
     * The delegate is kept by reference; nothing here checks it, so every call depends on it being
     * set.
     */
    public SyncShrekReportDataSaveServiceImpl(IDataSaveService dataSaveService) {
        this.dataSaveService = dataSaveService;
    }

    /**
     * Insert paths tag the logs INSERT; the delegate runs only after syncLogSaveService.create has
     * been called, so a failing save still follows log creation.
     */
    @Override
    public <T, P> FpmOperateResult<Void> saveEntryData(List<T> dataList, P pkValue) {
        syncShrekIfNeed(dataList, SyncLogType.INSERT);
        return dataSaveService.saveEntryData(dataList, pkValue);
    }

    @Override
    public <T, P> FpmOperateResult<Void> saveEntryDataThrow(List<T> dataList, P pkValue) {
        syncShrekIfNeed(dataList, SyncLogType.INSERT);
        return dataSaveService.saveEntryDataThrow(dataList, pkValue);
    }

    @Override
    public <T, P> FpmOperateResult<Void> saveEntryData(DBRoute dbRoute, List<T> dataList, P pkValue, boolean throwException) {
        syncShrekIfNeed(dataList, SyncLogType.INSERT);
        return dataSaveService.saveEntryData(dbRoute, dataList, pkValue, throwException);
    }

    /**
     * A single entity is wrapped in a one-element list so it goes through the same grouping as
     * batch saves.
     */
    @Override
    public <T> FpmOperateResult<Void> saveEntity(T entity) {
        syncShrekIfNeed(Collections.singletonList(entity), SyncLogType.INSERT);
        return dataSaveService.saveEntity(entity);
    }

    @Override
    public <T> FpmOperateResult<Void> saveEntityList(List<T> dataList) {
        syncShrekIfNeed(dataList, SyncLogType.INSERT);
        return dataSaveService.saveEntityList(dataList);
    }

    @Override
    public <T> FpmOperateResult<Void> saveEntityList(DBRoute dbRoute, List<T> dataList) {
        syncShrekIfNeed(dataList, SyncLogType.INSERT);
        return dataSaveService.saveEntityList(dbRoute, dataList);
    }

    @Override
    public <T, P> FpmOperateResult<Void> saveEntryDataInTransaction(List<T> dataList, P pkValue) {
        syncShrekIfNeed(dataList, SyncLogType.INSERT);
        return dataSaveService.saveEntryDataInTransaction(dataList, pkValue);
    }

    @Override
    public <T, P> FpmOperateResult<Void> saveEntryDataInTransaction(DBRoute dbRoute, List<T> dataList, P pkValue) {
        syncShrekIfNeed(dataList, SyncLogType.INSERT);
        return dataSaveService.saveEntryDataInTransaction(dbRoute, dataList, pkValue);
    }

    /**
     * Update paths tag the logs UPDATE; propConsumer goes only to the delegate and plays no part
     * in the sync.
     */
    @Override
    public <T> FpmOperateResult<UpdateResult> updateEntity(T entity, Consumer<Set<String>> propConsumer) {
        syncShrekIfNeed(Collections.singletonList(entity), SyncLogType.UPDATE);
        return dataSaveService.updateEntity(entity, propConsumer);
    }

    @Override
    public <T> FpmOperateResult<UpdateResult> updateEntityList(List<T> entity, Consumer<Set<String>> propConsumer) {
        syncShrekIfNeed(entity, SyncLogType.UPDATE);
        return dataSaveService.updateEntityList(entity, propConsumer);
    }

    @Override
    public <T> FpmOperateResult<UpdateResult> updateEntityList(DBRoute dbRoute, List<T> entity, Consumer<Set<String>> propConsumer) {
        syncShrekIfNeed(entity, SyncLogType.UPDATE);
        return dataSaveService.updateEntityList(dbRoute, entity, propConsumer);
    }

    /**
     * Only the entity list carried by the SqlEntity is synced; the SQL it holds is not inspected
     * here.
     */
    @Override
    public <T> FpmOperateResult<UpdateResult> update(SqlEntity<T> sqlEntity, DataParamFillBack<T, List<Object>> biConsumer) {
        syncShrekIfNeed(sqlEntity.getEntityList(), SyncLogType.UPDATE);
        return dataSaveService.update(sqlEntity, biConsumer);
    }

    @Override
    public <T> FpmOperateResult<UpdateResult> update(Constants constants, List<T> entityList, DataParamFillBack<T, List<Object>> biConsumer) {
        syncShrekIfNeed(entityList, SyncLogType.UPDATE);
        return dataSaveService.update(constants, entityList, biConsumer);
    }

    /**
     * Void variants also sync first, so logs are created even when the delegate's result check
     * throws afterwards.
     */
    @Override
    public <T> void updateAndCheckResult(Constants constants, List<T> entityList, DataParamFillBack<T, List<Object>> biConsumer) {
        syncShrekIfNeed(entityList, SyncLogType.UPDATE);
        dataSaveService.updateAndCheckResult(constants, entityList, biConsumer);
    }

    /**
     * Same as the Constants variant; the SqlInfo only matters to the delegate.
     */
    @Override
    public <T> void updateAndCheckResult(SqlInfo sqlInfo, List<T> entityList, DataParamFillBack<T, List<Object>> biConsumer) {
        syncShrekIfNeed(entityList, SyncLogType.UPDATE);
        dataSaveService.updateAndCheckResult(sqlInfo, entityList, biConsumer);
    }

    @Override
    public <T> FpmOperateResult<UpdateResult> updateSingle(Constants constants, T entity, DataParamFillBack<T, List<Object>> biConsumer) {
        syncShrekIfNeed(Collections.singletonList(entity), SyncLogType.UPDATE);
        return dataSaveService.updateSingle(constants, entity, biConsumer);
    }

    @Override
    public <T> FpmOperateResult<UpdateResult> updateInTransaction(SqlEntity<T> sqlEntity, DataParamFillBack<T, List<Object>> biConsumer) {
        syncShrekIfNeed(sqlEntity.getEntityList(), SyncLogType.UPDATE);
        return dataSaveService.updateInTransaction(sqlEntity, biConsumer);
    }

    @Override
    public <T> FpmOperateResult<UpdateResult> updateInTransaction(Constants constants, List<T> entityList, DataParamFillBack<T, List<Object>> biConsumer) {
        syncShrekIfNeed(entityList, SyncLogType.UPDATE);
        return dataSaveService.updateInTransaction(constants, entityList, biConsumer);
    }

    /**
     * Returns the delegate's UpdateResult directly rather than wrapping it in FpmOperateResult.
     */
    @Override
    public <T> UpdateResult updateBySqlInfo(SqlInfo sqlInfo, List<T> entityList, DataParamFillBack<T, List<Object>> biConsumer) {
        syncShrekIfNeed(entityList, SyncLogType.UPDATE);
        return dataSaveService.updateBySqlInfo(sqlInfo, entityList, biConsumer);
    }

    /**
     * Only a batching setting, so no sync logs are written here.
     */
    @Override
    public void batchExecuteSize(int size) {
        dataSaveService.batchExecuteSize(size);
    }



    /**
     * 提交前同步需要同步到多维的数据到多维
     *
     * @param dataList    需要同步的数据
     * @param syncLogType 同步类型，添加或更新数据
     */
    private <T> void syncShrekIfNeed(List<T> dataList, SyncLogType syncLogType) {
        // isOpen comes from the base class; when it is false every save and update method is a
        // plain pass-through.
        if (!isOpen()) {
            return;
        }
        // An empty or null list writes no logs and registers no listener.
        if (EmptyUtil.isEmpty(dataList)) {
            return;
        }
        logger.info("同步更新到多维start");
        // Only the first element decides the record type; every element is then cast to that type,
        // so the list must hold a single kind of record.
        T t = dataList.get(0);
        List<SyncInfo> syncInfoList = Collections.emptyList();
        if (t instanceof ReportData) {
            syncInfoList = SyncInfo.getInstance0(dataList.stream().map(ReportData.class::cast).collect(Collectors.toList()), syncLogType);
        }
        // An element of neither type leaves the empty list, which ends the method at the next
        // check.
        if (t instanceof ControlAmountCache.AmountInfo) {
            syncInfoList = SyncInfo.getInstance(dataList.stream().map(ControlAmountCache.AmountInfo.class::cast).collect(Collectors.toList()), syncLogType);
        }
        // Reached when the record type is unsupported or grouping produced no systems.
        if (EmptyUtil.isEmpty(syncInfoList)) {
            logger.info("end");
            return;
        }
        // Each SyncInfo yields its own log list; they are flattened so one create call stores the
        // logs of all systems together.
        List<ShrekSyncLog> logList = syncInfoList.stream().map(this::getShrekSyncLogList).flatMap(Collection::stream).collect(Collectors.toList());

        syncLogSaveService.create(logList);
        logger.info("同步更新到多维end：{}", logList.size());
        // Listeners are registered only after the logs are created, one call per distinct system
        // id.
        syncInfoList.stream().map(SyncInfo::getSystemId).forEach(this::addSyncDataListener);
    }


    /**
     * 获取多维同步日志列表
     *
     * @param syncInfo 多维同步日志表信息
     * @return 多维同步日志列表
     */
    public List<ShrekSyncLog> getShrekSyncLogList(SyncInfo syncInfo) {
        // The list is pre-sized to the number of distinct data ids and filled in place by the
        // inherited setSyncLog, which receives the system id, ids and sync type.
        List<ShrekSyncLog> shrekSyncLogList = new ArrayList<>(syncInfo.dataIds.size());
        setSyncLog(syncInfo.systemId,syncInfo.dataIds, shrekSyncLogList, syncInfo.syncLogType);
        logger.info("待同步的体系：{}，待同步的数据：{}，同步类型：{}", syncInfo.systemId, syncInfo.dataIds, syncInfo.syncLogType);
        return shrekSyncLogList;
    }


    /**
     * 多维同步日志执行信息
     */
    static class SyncInfo {
        /**
         * 体系Id
         */
        private Long systemId;
        /**
         * 数据Id
         */
        private Set<Long> dataIds;
        /**
         * 同步类型，添加或更新数据
         */
        private SyncLogType syncLogType;

        /**
         * The id set is stored by reference, as produced by the grouping collectors.
         */
        public SyncInfo(Long systemId, Set<Long> dataIds, SyncLogType syncLogType) {
            this.systemId = systemId;
            this.dataIds = dataIds;
            this.syncLogType = syncLogType;
        }

        public Long getSystemId() {
            return systemId;
        }

        public void setSystemId(Long systemId) {
            this.systemId = systemId;
        }

        public Set<Long> getDataIds() {
            return dataIds;
        }

        public void setDataIds(Set<Long> dataIds) {
            this.dataIds = dataIds;
        }

        public SyncLogType getSyncLogType() {
            return syncLogType;
        }

        public void setSyncLogType(SyncLogType syncLogType) {
            this.syncLogType = syncLogType;
        }

        /**
         * Groups report records by system id and collects their own ids into a set, so duplicate
         * ids within a system collapse; for example (system 10, id 1), (10, 2), (20, 3), (10, 1)
         * becomes {10:[1,2], 20:[3]} and thus two SyncInfo objects. groupingBy throws on a null
         * system id.
         */
        public static List<SyncInfo> getInstance0(List<ReportData> reportDataList, SyncLogType syncLogType) {
            if (EmptyUtil.isEmpty(reportDataList)) {
                return Collections.emptyList();
            }
            Map<Long, Set<Long>> systemDataIdMap = reportDataList.stream().collect(Collectors.groupingBy(ReportData::getSystemId, Collectors.mapping(ReportData::getId, Collectors.toSet())));
            return getInstance(systemDataIdMap, syncLogType);
        }

        /**
         * Same grouping for amount records, but the collected value is the referenced report data
         * id, so several amounts pointing at one report record yield a single id.
         */
        public static List<SyncInfo> getInstance(List<ControlAmountCache.AmountInfo> amountInfoList, SyncLogType syncLogType) {
            if (EmptyUtil.isEmpty(amountInfoList)) {
                return Collections.emptyList();
            }
            Map<Long, Set<Long>> systemDataIdMap = amountInfoList.stream().collect(Collectors.groupingBy(ControlAmountCache.AmountInfo::getSystemId, Collectors.mapping(ControlAmountCache.AmountInfo::getReportDataId, Collectors.toSet())));
            return getInstance(systemDataIdMap, syncLogType);
        }

        /**
         * Emits one SyncInfo per map entry, all sharing the given sync type; the list order
         * follows the map's iteration order, which for a groupingBy result is not sorted by system
         * id.
         */
        public static List<SyncInfo> getInstance(Map<Long, Set<Long>> systemDataIdMap, SyncLogType syncLogType) {

            if (MapUtils.isEmpty(systemDataIdMap)) {
                return Collections.emptyList();
            }
            List<SyncInfo> syncInfos = new ArrayList<>(systemDataIdMap.size());
            for (Map.Entry<Long, Set<Long>> entry : systemDataIdMap.entrySet()) {
                SyncInfo syncInfo = new SyncInfo(entry.getKey(), entry.getValue(), syncLogType);
                syncInfos.add(syncInfo);
            }
            return syncInfos;
        }
    }
}
