/*
 * Gives subclasses three helpers for queueing report-data synchronization: a post-commit hook that
 * runs the sync command, a builder of pending sync log records, and a reader for the global
 * switch.
 */
package kd.tmc.fpm.business.dataproc.save.impl;

import java.util.List;
import java.util.Set;

import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.helper.FpmGlobalConfigHelper;
import kd.tmc.fpm.olap.command.ShrekSyncReportDataCommand;
import kd.tmc.fpm.olap.command.executor.ShrekExecutor;
import kd.tmc.fpm.olap.enums.ShrekSyncStatus;
import kd.tmc.fpm.olap.enums.SyncLogType;
import kd.tmc.fpm.olap.model.ShrekSyncLog;
import kd.tmc.fpm.olap.service.log.SyncLogSaveService;

public class AbstractShrekSyncService {
    protected SyncLogSaveService syncLogSaveService = FpmServiceFactory.getBizService(SyncLogSaveService.class);
    protected static final Log logger = LogFactory.getLog(AbstractShrekSyncService.class);
    //同步shrek数据
    protected void addSyncDataListener(Long systemId) {
        // The listener runs only after the surrounding transaction commits, so the sync never
        // reads uncommitted report data; requiresNew opens a fresh transaction because the
        // original one has already ended.
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onCommitted() {
                try (TXHandle tx = TX.requiresNew()) {
                    ShrekSyncReportDataCommand syncReportDataCommand=new ShrekSyncReportDataCommand();
                    syncReportDataCommand.setSystemId(systemId);
                    ShrekExecutor.execute(syncReportDataCommand);
                }
            }
        });

    }
    /**
     * Appends one log per id to the caller's list, each marked WAIT_SYNC against the fpm_report
     * entity; an empty set adds nothing, and ids cannot repeat because they come from a Set.
     */
    public void setSyncLog(Long systemId, Set<Long> ids, List<ShrekSyncLog> logList, SyncLogType logType) {
        for (Long id : ids) {
            ShrekSyncLog log=new ShrekSyncLog();
            log.setSystemId(systemId);
            log.setEntityId(id);
            log.setEntityName("fpm_report");
            log.setLogType(logType);
            log.setSyncStatus(ShrekSyncStatus.WAIT_SYNC);
            logList.add(log);
        }
    }
    /**
     * Reads the global boolean config keyed startmutilsync.
     */
    public boolean isOpen(){
        return FpmGlobalConfigHelper.getBooleanConfigByKey("startmutilsync");
    }
}
