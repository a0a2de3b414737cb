/*
 * Queues a full resync of report data. For each system it collects the ids of main-table entries
 * in fpm_report and writes one WAIT_SYNC UPDATE log per id. It then runs a
 * ShrekSyncReportDataCommand for that system through ShrekExecutor. For each system the logs are
 * saved before its command runs, and systems are handled one at a time in list order.
 */
package kd.tmc.fpm.olap.service.shrek.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.olap.command.ShrekSyncReportDataCommand;
import kd.tmc.fpm.olap.command.executor.ShrekExecutor;
import kd.tmc.fpm.olap.enums.ShrekSyncStatus;
import kd.tmc.fpm.olap.enums.SyncLogType;
import kd.tmc.fpm.olap.model.ShrekSyncLog;
import kd.tmc.fpm.olap.service.log.SyncLogSaveService;
import kd.tmc.fpm.olap.service.shrek.ShrekDataHandleService;

/**
 * 编制数据全量同步多维：为每条主表编制数据写待同步日志，再按体系执行同步
 */
public class ShrekDataHandleServiceImpl implements ShrekDataHandleService {

    private static final Log logger = LogFactory.getLog(ShrekDataHandleServiceImpl.class);

    @Override
    public void handleAllReportPlanToOlap(List<Long> systemIds) {
        List<Long> syncSystemIds = systemIds;
        // Null or empty input falls back to every fpm_bodysysmanage record whose shreksyncstatus
        // is SYNC_DONE. Systems with a different sync status are skipped.
        if (EmptyUtil.isEmpty(syncSystemIds)) {
            DynamicObjectCollection systems = QueryServiceHelper.query("fpm_bodysysmanage", "id",
                    new QFilter[]{new QFilter("shreksyncstatus", "=", ShrekSyncStatus.SYNC_DONE.name())});
            syncSystemIds = systems.stream().map(system -> system.getLong("id")).collect(Collectors.toList());
        }
        SyncLogSaveService syncLogSaveService = FpmServiceFactory.getBizService(SyncLogSaveService.class);
        // The path "maindimentry.id" serves both as the selected field and as the key read from
        // each returned row.
        String idProp = String.join(".", "maindimentry", "id");
        for (Long systemId : syncSystemIds) {
            DynamicObjectCollection rows = QueryServiceHelper.query("fpm_report", idProp,
                    new QFilter[]{new QFilter("bodysys", "=", systemId).and(String.join(".", "maindimentry", "maintable"), "=", "1")});
            // Ids are gathered into a set, so an id returned more than once gets only one log.
            // Values that EmptyUtil treats as empty are dropped first.
            Set<Long> reportDataIds = rows.stream().map(row -> row.getLong(idProp))
                    .filter(EmptyUtil::isNoEmpty)
                    .collect(Collectors.toSet());
            logger.info("全量同步编制数据到多维，体系：{}，数据条数：{}", systemId, reportDataIds.size());
            // A system with no main-table entries gets neither logs nor a sync command.
            if (reportDataIds.isEmpty()) {
                continue;
            }
            List<ShrekSyncLog> logList = new ArrayList<>(reportDataIds.size());
            for (Long reportDataId : reportDataIds) {
                ShrekSyncLog log = new ShrekSyncLog();
                log.setSystemId(systemId);
                log.setEntityId(reportDataId);
                log.setEntityName("fpm_report");
                log.setLogType(SyncLogType.UPDATE);
                log.setSyncStatus(ShrekSyncStatus.WAIT_SYNC);
                logList.add(log);
            }
            syncLogSaveService.create(logList);
            ShrekSyncReportDataCommand command = new ShrekSyncReportDataCommand();
            command.setSystemId(systemId);
            ShrekExecutor.execute(command);
        }
    }
}
