/*
 * Wraps a delegate report-entry save service. Each write first runs the delegate. When the
 * startmutilsync global flag is on, it then stores one WAIT_SYNC log for each main-table report
 * data id and schedules a Shrek sync command for the body system. The sync is deferred through
 * transaction commit listeners and runs in a new transaction, so it sees the committed relational
 * data. syncReport is a separate entry point that reads a report's main-table entries and system
 * itself, then either syncs at once or hooks into the current transaction.
 */
package kd.tmc.fpm.business.dataproc.save.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.IReportEntrySaveService;
import kd.tmc.fpm.business.dataproc.save.ISyncShrekReportDataService;
import kd.tmc.fpm.business.dataproc.save.domain.DataSaveResult;
import kd.tmc.fpm.business.dataproc.save.domain.UpdateResult;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.service.DataParamFillBack;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.helper.FpmGlobalConfigHelper;
import kd.tmc.fpm.olap.command.ShrekSyncReportDataCommand;
import kd.tmc.fpm.olap.command.executor.ShrekExecutor;
import kd.tmc.fpm.olap.enums.ShrekSyncStatus;
import kd.tmc.fpm.olap.enums.SyncLogType;
import kd.tmc.fpm.olap.model.ShrekSyncLog;
import kd.tmc.fpm.olap.service.log.SyncLogSaveService;

/**
 * <p>多维数据新增、更新、删除实现切面类。
 *
 */
public class SyncShrekReportDataServiceImpl implements
        IReportEntrySaveService,
        ISyncShrekReportDataService {

    private static final Log logger = LogFactory.getLog(SyncShrekReportDataServiceImpl.class);

    /**
     * Delegate that does the relational writes; every write method calls it before any sync logs
     * are built.
     */
    private IReportEntrySaveService reportEntrySaveService;

    /**
     * Persists the ShrekSyncLog rows built by setSyncLog; both constructors obtain it from
     * FpmServiceFactory.
     */
    private SyncLogSaveService syncLogSaveService;

    /**
     * Wraps a real delegate, so writes reach the relational store and are then mirrored by sync
     * logs.
     */
    public SyncShrekReportDataServiceImpl(IReportEntrySaveService reportEntrySaveService) {
        this.reportEntrySaveService = reportEntrySaveService;
        this.syncLogSaveService = FpmServiceFactory.getBizService(SyncLogSaveService.class);
    }

    /**
     * Uses EmptyReportEntrySaveService as the delegate, so write calls do no relational work and
     * only the sync-log and sync steps, when enabled, have an effect.
     */
    public SyncShrekReportDataServiceImpl() {
        this.reportEntrySaveService = new EmptyReportEntrySaveService();
        this.syncLogSaveService = FpmServiceFactory.getBizService(SyncLogSaveService.class);
    }

    @Override
    public void updateReportHead(Report report, DynamicObject reportDy) {
        // Pure pass-through; header updates create no sync logs and schedule no sync.
        reportEntrySaveService.updateReportHead(report, reportDy);
    }

    @Override
    public void saveReportData(List<ReportData> reportDataList, Long systemId) {
        // 保存编制数据到关系型数据库
        reportEntrySaveService.saveReportData(reportDataList, systemId);

        // With the flag off, the method ends after the delegate write, with no logs and no commit
        // listener.
        if (! FpmGlobalConfigHelper.getBooleanConfigByKey("startmutilsync")) {
            // 未启动多维数据库同步，此处不执行多维同步代码
            return;
        }

        List<ShrekSyncLog> logList = new ArrayList<>(reportDataList.size());
        // Only main-table rows are logged, and the Set drops duplicate ids: rows with ids 7, 7, 9
        // yield two INSERT logs.
        Set<Long> reportDataId = reportDataList.stream()
                .filter(ReportData::isMainTable)
                .map(ReportData::getId)
                .collect(Collectors.toSet());
        logger.info("保存编制数据，开始同步到多维数据库，同步体系：{},同步编制数据id：{}", systemId, reportDataId);
        setSyncLog(systemId, reportDataId, logList, SyncLogType.INSERT);
        // Logs are saved in the caller's transaction, before the deferred sync runs.
        syncLogSaveService.create(logList);
        // The sync itself waits until the current transaction commits.
        addSyncDataListener(systemId);
    }

    /**
     * Same flow as saveReportData, except the logs are of type UPDATE.
     */
    @Override
    public void updateReportData(List<ReportData> reportDataList, Long systemId) {
        // 保存编制数据
        reportEntrySaveService.updateReportData(reportDataList, systemId);

        if (! FpmGlobalConfigHelper.getBooleanConfigByKey("startmutilsync")) {
            // 未启动多维数据库同步，此处不执行多维同步代码
            return;
        }

        List<ShrekSyncLog> logList = new ArrayList<>(reportDataList.size());
        Set<Long> reportDataIds = reportDataList.stream()
                .filter(ReportData::isMainTable)
                .map(ReportData::getId)
                .collect(Collectors.toSet());
        setSyncLog(systemId, reportDataIds, logList, SyncLogType.UPDATE);
        logger.info("更新编制数据，开始同步到多维数据库，同步体系：{},同步编制数据id：{}", systemId, reportDataIds);
        syncLogSaveService.create(logList);
        addSyncDataListener(systemId);
    }

    @Override
    public DataSaveResult saveOrUpdateReportData(List<ReportData> reportDataList, DynamicObject reportDy) {
        // The delegate write, log creation and listener registration all run inside
        // CommonUtils.inTransaction, and addSyncDataListener attaches to the transaction active
        // there.
        return CommonUtils.inTransaction(() -> {
            // 保存编制数据
            DataSaveResult dataSaveResult = reportEntrySaveService.saveOrUpdateReportData(reportDataList, reportDy);

            if (! FpmGlobalConfigHelper.getBooleanConfigByKey("startmutilsync")) {
                return dataSaveResult;
            }

            // The body system id is read from the report header through the path bodysys.id.
            Long systemId = reportDy.getLong(String.join(".", "bodysys", "id"));
            List<ShrekSyncLog> logList = new ArrayList<>(reportDataList.size());
            // The delegate's save, update and delete ids are each intersected with these
            // main-table input ids. Example: main ids {1,2,3}, saveIds {1,4}, updateIds {2},
            // deleteIds {3} give INSERT 1, UPDATE 2 and DELETE 3, while id 4 is dropped.
            Set<Long> reportDataIds = reportDataList.stream()
                    .filter(ReportData::isMainTable)
                    .map(ReportData::getId)
                    .collect(Collectors.toSet());
            // 保存的数据
            Set<Long> saveReportDataIds = dataSaveResult.getSaveIds().stream()
                    .filter(reportDataIds::contains)
                    .collect(Collectors.toSet());
            logger.info("保存或更新报表，开始同步到多维数据库，同步体系：{},同步保存的编制数据id：{}", systemId, saveReportDataIds);
            // All three setSyncLog calls append to the same logList, so a single create call saves
            // every kind together.
            setSyncLog(systemId, saveReportDataIds, logList, SyncLogType.INSERT);

            Set<Long> updateReportDataIds = dataSaveResult.getUpdateIds().stream()
                    .filter(reportDataIds::contains)
                    .collect(Collectors.toSet());
            logger.info("保存或更新报表，开始同步到多维数据库，同步体系：{},同步更新的编制数据id：{}", systemId, updateReportDataIds);
            setSyncLog(systemId, updateReportDataIds, logList, SyncLogType.UPDATE);

            Set<Long> deleteReportDataIds = dataSaveResult.getDeleteIds().stream()
                    .filter(reportDataIds::contains)
                    .collect(Collectors.toSet());
            logger.info("保存或更新报表，开始同步到多维数据库，同步体系：{},同步删除的编制数据id：{}",
                    systemId, deleteReportDataIds);
            setSyncLog(systemId, deleteReportDataIds, logList, SyncLogType.DELETE);

            // If no ids matched, no logs are saved and no listener is registered, so no sync
            // command is issued for this write.
            if (EmptyUtil.isEmpty(logList)) {
                return dataSaveResult;
            }
            syncLogSaveService.create(logList);
            addSyncDataListener(systemId);
            return dataSaveResult;
        });
    }

    @Override
    public void saveOrUpdateRemarkEntry(List<ReportData> reportDataList, DataSaveResult dataSaveResult, DynamicObject reportDy) {
        // 保存目标表备注
        reportEntrySaveService.saveOrUpdateRemarkEntry(reportDataList, dataSaveResult, reportDy);
    }

    @Override
    public void saveOrUpdateSourceIdEntry(List<ReportData> reportDataList, DataSaveResult dataSaveResult, DynamicObject reportDy) {
        // 保存目标表源数据
        reportEntrySaveService.saveOrUpdateSourceIdEntry(reportDataList, dataSaveResult, reportDy);
    }

    @Override
    public void saveSourceIdEntry(List<ReportData> reportDataList) {
        reportEntrySaveService.saveSourceIdEntry(reportDataList);
    }

    @Override
    public UpdateResult updateReportData(List<ReportData> reportDataList, Long systemId,
                                         String sql, DataParamFillBack<ReportData, List<Object>> biConsumer) {
        // Wraps the SQL string in a lambda so that the SqlInfo overload handles both forms.
        return updateReportData(reportDataList, systemId, () -> sql, biConsumer);
    }

    @Override
    public UpdateResult updateReportData(List<ReportData> reportDataList, Long systemId, IDataSaveService.SqlInfo sqlInfo, DataParamFillBack<ReportData, List<Object>> biConsumer) {
        return CommonUtils.inTransaction(() -> {
            // The delegate's UpdateResult is returned unchanged whether or not sync runs.
            UpdateResult result = reportEntrySaveService.updateReportData(reportDataList, systemId, sqlInfo, biConsumer);

            if (! FpmGlobalConfigHelper.getBooleanConfigByKey("startmutilsync")) {
                return result;
            }
            List<ShrekSyncLog> logList = new ArrayList<>(reportDataList.size());
            // Every main-table input id is logged as UPDATE, whatever rows the delegate's SQL
            // actually changed.
            setSyncLog(systemId, reportDataList.stream()
                    .filter(ReportData::isMainTable)
                    .map(ReportData::getId)
                    .collect(Collectors.toSet()), logList, SyncLogType.UPDATE);
            syncLogSaveService.create(logList);
            // create has already been called here; this check only decides whether a commit
            // listener is registered.
            if (EmptyUtil.isEmpty(logList)) {
                return result;
            }
            addSyncDataListener(systemId);
            return result;
        });
    }

    /**
     * 构建日志对象
     */
    private static void setSyncLog(Long systemId, Set<Long> ids, List<ShrekSyncLog> logList, SyncLogType logType) {
        // Appends one WAIT_SYNC log per id, with entity name fpm_report; it never clears logList,
        // and an empty id set adds nothing.
        for (Long id : ids) {
            ShrekSyncLog log = new ShrekSyncLog();
            log.setSystemId(systemId);
            log.setEntityId(id);
            log.setEntityName("fpm_report");
            log.setLogType(logType);
            log.setSyncStatus(ShrekSyncStatus.WAIT_SYNC);
            logList.add(log);
        }
    }

    /**
     * 事务提交后才同步多维数据
     */
    private void addSyncDataListener(Long systemId) {
        // onCommitted fires only after a successful commit, so a rolled-back write schedules no
        // sync.
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onCommitted() {
                // The committed transaction is finished, so TX.requiresNew opens a fresh one for
                // the sync; try-with-resources closes its handle once sync returns.
                try (TXHandle ignored = TX.requiresNew()) {
                    sync(systemId);
                }
            }
        });
    }

    private void sync(Long systemId) {
        // Only the system id is set on the command before ShrekExecutor runs it.
        ShrekSyncReportDataCommand syncReportDataCommand = new ShrekSyncReportDataCommand();
        syncReportDataCommand.setSystemId(systemId);
        ShrekExecutor.execute(syncReportDataCommand);
    }

    // region 对外提供的编制数据指标同步

    @Override
    public void syncReport(Long reportId) {
        // Single-id form of the collection overload.
        syncReport(Collections.singletonList(reportId));
    }

    @Override
    public void syncReport(Collection<Long> reportIds) {
        // Null or empty input returns before any query or flag check.
        if (EmptyUtil.isEmpty(reportIds)) {
            return;
        }

        if (! FpmGlobalConfigHelper.getBooleanConfigByKey("startmutilsync")) {
            logger.info("未启动多维同步功能，停止同步.");
            return;
        }

        // Reads each report's bodysys to check that all the given reports belong to one system.
        DynamicObjectCollection query = QueryServiceHelper.query("fpm_report",
                "bodysys", new QFilter[]{new QFilter("id", "in", reportIds)});
        if (EmptyUtil.isEmpty(query)) {
            logger.warn("编制表：{}对应的体系为空", reportIds);
        }
        // Collects the distinct bodysys values; more than one means a single system id cannot
        // cover the request, so the method stops.
        Set<Object> bodySysIds = query.stream().map(dy -> dy.get("bodysys")).collect(Collectors.toSet());
        if (bodySysIds.size() > 1) {
            logger.error("编制表：{}来自多个不同的体系", bodySysIds);
            return;
        }

        // Path to the system id on main-dimension entry rows; it is reused below to read the value
        // back.
        String systemProp = String.join(".", "maindimentry", "system", "id");
        String selectFields = String.join(",",
                String.join(".",
                        "maindimentry", "id"
                ),
                systemProp);

        // Returns one row per main-table maindimentry row of the given reports, carrying the entry
        // id and its system id.
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("fpm_report",
                selectFields,
                new QFilter[] {
                        new QFilter("id", "in", reportIds).and("maindimentry.maintable", "=", "1")
                });
        // No main-table entries means there is nothing to log or sync.
        if (EmptyUtil.isEmpty(dynamicObjectCollection)) {
            return;
        }
        // The system id comes from the first row; the bodysys check above is what guards against
        // mixed systems.
        DynamicObject dynamicObject = dynamicObjectCollection.get(0);
        Long systemId = dynamicObject.getLong(systemProp);
        // Empty entry ids are filtered out, and the Set removes duplicates across rows.
        Set<Long> reportDataIds = dynamicObjectCollection.stream()
                .map(dy -> dy.getLong(String.join(".", "maindimentry", "id")))
                .filter(EmptyUtil::isNoEmpty)
                .collect(Collectors.toSet());
        List<ShrekSyncLog> logList = new ArrayList<>(dynamicObjectCollection.size());
        // Built once but it may be invoked twice, once per listener callback, each time refilling
        // the same logList.
        Consumer<SyncLogType> logCallback = createLogs(systemId, reportIds, reportDataIds, logList);

        // Inside a transaction the logging and sync are tied to its commit. Outside one, UPDATE
        // logs are saved and the sync runs immediately.
        if (TX.inTX()) {
            addSyncReportListener(systemId, logCallback);
        } else {
            logCallback.accept(SyncLogType.UPDATE);
            sync(systemId);
        }
    }

    /**
     * Registers two callbacks on the same transaction, each saving its own log batch for the same
     * entry ids and then syncing.
     */
    private void addSyncReportListener(Long systemId, Consumer<SyncLogType> logCallback) {
        TX.addCommitListener(new CommitListener() {
            // preCommit runs before the outer transaction commits, in its own new transaction: it
            // saves DELETE logs for the entry ids and syncs.
            @Override
            public void preCommit() {
                try (TXHandle ignored = TX.requiresNew()) {
                    logCallback.accept(SyncLogType.DELETE);
                    sync(systemId);
                }
            }
            // After the commit it saves UPDATE logs for the same ids and syncs again, so within a
            // transaction each id gets a DELETE log, then an UPDATE log, and two sync commands
            // run.
            @Override
            public void onCommitted() {
                try (TXHandle ignored = TX.requiresNew()) {
                    logCallback.accept(SyncLogType.UPDATE);
                    sync(systemId);
                }
            }
        });
    }

    /**
     * Each call replaces the contents of the shared logList with logs of the given type and then
     * saves that list. The logged count is the list size after filling.
     */
    private Consumer<SyncLogType> createLogs(Long systemId, Collection<Long> reportIds, Set<Long> reportDataIds, List<ShrekSyncLog> logList) {
        // The lambda captures logList, so repeated calls overwrite the previous batch's list
        // contents after that batch has been saved.
        return type -> {
            logList.clear();
            setSyncLog(systemId, reportDataIds,logList, type);
            syncLogSaveService.create(logList);
            logger.info("同步报表数据到多维，报表id：{},同步数据条数：{}", reportIds, logList.size());
        };
    }

    // endregion

    /**
     *  空的报表条目数据保存接口实现
     */
    static class EmptyReportEntrySaveService implements IReportEntrySaveService {

        /**
         * Its void methods do nothing, so a wrapper built with the no-arg constructor performs no
         * relational writes.
         */
        @Override
        public void updateReportHead(Report report, DynamicObject reportDy) {

        }

        @Override
        public void saveReportData(List<ReportData> reportDataList, Long systemId) {

        }

        @Override
        public void updateReportData(List<ReportData> reportDataList, Long systemId) {

        }

        @Override
        public DataSaveResult saveOrUpdateReportData(List<ReportData> reportDataList, DynamicObject reportDy) {
            return null;
        }

        @Override
        public void saveOrUpdateRemarkEntry(List<ReportData> reportDataList, DataSaveResult dataSaveResult, DynamicObject reportDy) {

        }

        @Override
        public void saveOrUpdateSourceIdEntry(List<ReportData> reportDataList, DataSaveResult dataSaveResult, DynamicObject reportDy) {

        }

        @Override
        public void saveSourceIdEntry(List<ReportData> reportDataList) {

        }

        @Override
        public UpdateResult updateReportData(List<ReportData> reportDataList, Long systemId, String sql, DataParamFillBack<ReportData, List<Object>> biConsumer) {
            // Both updateReportData overloads return a new empty UpdateResult, which the wrapping
            // updateReportData returns unchanged.
            return new UpdateResult();
        }

        @Override
        public UpdateResult updateReportData(List<ReportData> reportDataList, Long systemId, IDataSaveService.SqlInfo sqlInfo, DataParamFillBack<ReportData, List<Object>> biConsumer) {
            return new UpdateResult();
        }
    }
}
