/*
 * Marks balance-pool gather records as discarded for a batch of source bills, then queues an
 * asynchronous ETL message carrying each bill's id and version. A single lazily created instance
 * is shared through getInstance. discard does the database update and the message registration
 * inside one new transaction, and any failure marks that transaction for rollback before the
 * exception is rethrown.
 */
package kd.tmc.fpm.business.service.ie.gather.service.gather.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.tmc.bizrule.fpm.sync.SyncData;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 废弃余额池采集单
 *
 */
public class BalancePoolDiscardService {
    private static final Log logger = LogFactory.getLog(BalancePoolDiscardService.class);
    /**
     * volatile is needed for the double-checked locking in getInstance, so no thread can see a
     * half-built instance.
     */
    private static volatile BalancePoolDiscardService instance;
    /**
     * The trailing fabandonstatus = '0' condition matches only records not yet abandoned, so
     * running discard again on the same bills leaves already-discarded rows untouched.
     */
    private static final String UPDATE_SQL = "update t_fpm_inoutcollect set fabandonstatus = '1', fdiscard = '1' ,fabandonreason = ?, fsynctime = ? where fsourcebillid = ? and fsourcebill = ? and fabandonstatus = '0';";

    private BalancePoolDiscardService() {
    }

    /**
     * The first null check skips the lock once the instance exists, and the second check inside
     * the lock stops two racing threads from both creating one.
     */
    public static BalancePoolDiscardService getInstance() {
        if (instance == null) {
            synchronized (BalancePoolDiscardService.class) {
                if (instance == null) {
                    instance = new BalancePoolDiscardService();
                }
            }
        }
        return instance;
    }

    /**
     * Each SyncData id is used both as fsourcebillid in the update and as __KEY_DATA_ID in the ETL
     * payload; entityType fills fsourcebill and __ENTITY_TYPE.
     */
    public void discard(String entityType, List<SyncData> discardList, Date syncTime){
        try (TXHandle requiresNew = TX.requiresNew()){
            try {
                String reason = ResManager.loadKDString("源单执行操作触发废弃采集单", "BalancePoolDiscardService_0", "tmc-fpm-business", new Object[0]);
                // Element order in each array must follow the placeholders in UPDATE_SQL: reason,
                // sync time, source bill id, entity type.
                List<Object[]> paramList = discardList.stream().map(data -> new Object[]{reason, syncTime, data.getId(), entityType}).collect(Collectors.toList());
                // 批量执行
                DB.executeBatch(DBRoute.of("tmc"), UPDATE_SQL, paramList);
                // 按操作类型发送ETL
                CommonParam param = new CommonParam();
                List<Map<String, Object>> syncDataList = new ArrayList<>(discardList.size());
                for (SyncData syncData : discardList) {
                    Map<String, Object> syncInfoMap = new HashMap<>();
                    syncInfoMap.put("__KEY_DATA_ID", syncData.getId());
                    // The version is passed on exactly as it was read from the SyncData, with no
                    // increment here.
                    int version = syncData.getVersion();
                    syncInfoMap.put("__KEY_VERSION", version);
                    syncDataList.add(syncInfoMap);
                }
                param.put("__ENTITY_TYPE", entityType);
                param.put("__DATA", syncDataList);
                // DISCARD tells the ETL handler which operation this is; the gather worker sends
                // UPDATE for the same service.
                param.put("__OPERATE_TYPE", "DISCARD");
                //设置异步
                ECGlobalSession.begin("fpm_etlupdate", DBRoute.of("tmc"), true);
                ECGlobalSession.setAsync(true);
                ECGlobalSession.register("tmc", "fpm", "FpmETLUpdateDataService", param);
            }catch(Exception ex){
                // Marking rollback undoes the batch update in this transaction, and the exception
                // is then rethrown to the caller.
                requiresNew.markRollback();
                // Only the exception message is logged, not the stack trace.
                logger.error("BalancePoolDiscardService.discard error", ExceptionUtils.getMessage(ex));
                throw ex;
            }
        }
    }
}
