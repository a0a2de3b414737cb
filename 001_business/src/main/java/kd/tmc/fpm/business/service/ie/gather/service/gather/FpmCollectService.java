/*
 * Runs intelligent gathering. For each scheme it builds a filter from the scheme's apply condition
 * and the strategy's organizations. It then walks the matching source bills in id order, page by
 * page, and turns each page into target records through FpmCollectTransfer, each page in its own
 * new transaction. After each page it registers a sync update for the collected ids. The public
 * collect resolves the schemes and the user once, then hands each scheme to the private collect,
 * whose finally block saves one gather log per scheme with the bill count, the records and any
 * stack trace. Incremental runs skip bills whose sync status is set and is not 0.
 */
package kd.tmc.fpm.business.service.ie.gather.service.gather;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.bizrule.fpm.sync.SyncData;
import kd.bos.ext.tmc.bizrule.fpm.sync.SyncDataManager;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.ie.gather.convert.GatherLoggerConvert;
import kd.tmc.fpm.business.service.ie.gather.convert.IEGatherSchemeDataConvert;
import kd.tmc.fpm.business.service.ie.gather.helper.MetadateDealHelper;
import kd.tmc.fpm.business.service.ie.gather.helper.SchemeGatherHelper;
import kd.tmc.fpm.business.service.ie.gather.model.GatherLogger;
import kd.tmc.fpm.business.service.ie.gather.model.GatherRecord;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;
import kd.tmc.fpm.business.service.ie.gather.service.gather.impl.ICollectStrategy;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * FPM采集服务：按采集方案逐个采集源单数据生成目标单据，并记录采集日志
 * 增量采集只采集同步状态为待同步的源单，全量采集采集方案适用条件下的全部源单
 */
public class FpmCollectService {

    private static final Log logger = LogFactory.getLog(FpmCollectService.class);

    /**
     * 采集方案id
     */
    private List<Long> schemeIds;

    /**
     * 采集策略：采集组织与采集用户
     */
    private ICollectStrategy collectStrategy;

    /**
     * Both arguments are stored as given; schemeIds is copied into a HashSet on each run, so a
     * repeated id is passed only once, and collectStrategy supplies the user and each scheme's
     * organization set.
     */
    public FpmCollectService(List<Long> schemeIds, ICollectStrategy collectStrategy) {
        this.schemeIds = schemeIds;
        this.collectStrategy = collectStrategy;
    }

    /**
     * 采集
     * @param entireCollect true: 全量采集 false: 增量采集
     */
    public void collect(boolean entireCollect) {
        // A null or empty id list ends the run before any scheme is loaded, so no gather log is
        // written at all.
        if (EmptyUtil.isEmpty(schemeIds)) {
            logger.info("没有需要执行的智能采集方案");
            return;
        }
        List<IntelligentGatherScheme> schemes = IEGatherSchemeDataConvert.getSmartCollectScheme(new HashSet<>(schemeIds));
        // The user is fetched once and shared by every scheme's transfer and gather log.
        DynamicObject user = collectStrategy.getUser();
        for (IntelligentGatherScheme scheme : schemes) {
            // 单个方案采集失败只记录在该方案的采集日志中，不影响其他方案
            collect(scheme, user, entireCollect);
        }
    }

    private void collect(IntelligentGatherScheme scheme, DynamicObject user, boolean entireCollect) {
        // syncTime is taken once per scheme, so every page of this scheme is transferred with the
        // same timestamp.
        Date syncTime = new Date();
        logger.info(String.format("%s 采集方案开始%s采集，开始时间为 -> %s", scheme.getName(), entireCollect ? "全量" : "增量",
                DateUtils.formatString(syncTime, "yyyyMMdd HH:mm:ss")));
        // breakError stays null on success, and orgs stays null when the failure happens before
        // the strategy is asked; the log is then created with null orgs.
        String breakError = null;
        Set<Long> orgs = null;
        int count = 0;
        // records accumulates across pages, and entries added by a page stay here even if a later
        // step of that page throws.
        List<GatherRecord> records = new ArrayList<>(10);
        try {
            MainEntityType sourceMainEntityType = MetadataServiceHelper.getDataEntityType(scheme.getSourceBill());
            // The apply condition is stored as JSON; a parse failure, like an empty filter below,
            // is caught by the outer catch and ends only this scheme.
            CRCondition applyFilter = SerializationUtils.fromJsonString(scheme.getApplyCondi(), CRCondition.class);
            FilterBuilder filterBuilder = new FilterBuilder(sourceMainEntityType, applyFilter.getFilterCondition(), true);
            filterBuilder.buildFilter(true);
            QFilter qFilter = filterBuilder.getQFilter();
            // A null filter aborts the scheme, and the exception text ends up in the gather log.
            if (qFilter == null) {
                throw new KDBizException(ResManager.loadKDString("异常：适用条件为空，检查插件校验",
                        "FpmCollectService_0", "tmc-fpm-business", new Object[0]));
            }
            // 采集组织限制，为空时全部组织适用
            orgs = collectStrategy.getMainOrgSet(scheme);
            if (EmptyUtil.isNoEmpty(orgs)) {
                qFilter.and(new QFilter(sourceMainEntityType.getMainOrg(), "in", orgs));
            }
            // attrs serves both as the select list and as the field set used to flatten the data
            // set, so both see the same fields.
            Set<String> attrs = SchemeGatherHelper.collectQueryAttr(scheme, sourceMainEntityType, applyFilter);
            String queryProps = String.join(",", attrs);
            String entityName = scheme.getSourceBill();
            SyncDataManager syncDataManager = new SyncDataManager(entityName);
            FpmCollectTransfer collectTransfer = new FpmCollectTransfer(scheme, user, syncTime);
            // A batch size of 0 or below falls back to 800 ids per page.
            int pageSize = scheme.getBatchSize() > 0 ? scheme.getBatchSize() : 800;

            // 按id分页采集，每页一个事务
            long lastId = 0L;
            // Keyset paging: each query asks for at most pageSize ids greater than lastId in
            // ascending order, and the loop ends only on an empty page. Example: pageSize 800 and
            // ids 1..1000 give pages 1..800 and 801..1000, then an empty page.
            while (true) {
                DynamicObjectCollection idCollection = QueryServiceHelper.query(entityName, "id",
                        new QFilter[]{new QFilter("id", ">", lastId), qFilter}, "id", pageSize);
                if (idCollection.isEmpty()) {
                    break;
                }
                // lastId is advanced before any filtering; otherwise a page whose ids were all
                // skipped by the incremental check would be fetched again without end.
                lastId = idCollection.get(idCollection.size() - 1).getLong("id");
                Set<Long> waitSyncIdSet = idCollection.stream().map(row -> row.getLong("id")).collect(Collectors.toSet());
                Map<Long, SyncData> syncMap = new HashMap<>(waitSyncIdSet.size());
                // Sync info for the whole page is fetched in one call; ids without a sync row
                // simply have no map entry.
                for (SyncData syncData : syncDataManager.getSyncInfo(new ArrayList<>(waitSyncIdSet))) {
                    syncMap.put(syncData.getId(), syncData);
                }
                if (!entireCollect) {
                    // 增量采集：只采集待同步（状态为0）或未登记同步信息的源单
                    waitSyncIdSet.removeIf(id -> syncMap.containsKey(id) && syncMap.get(id).getStatus() != 0);
                }
                // A page left with no ids after the incremental check opens no transaction.
                if (waitSyncIdSet.isEmpty()) {
                    continue;
                }
                // Each page runs in its own new transaction, so a failure rolls back only the
                // current page while earlier pages stay collected.
                try (TXHandle requiresNew = TX.requiresNew()) {
                    try {
                        // The id list is combined with qFilter again, so the data set stays within
                        // the scheme's conditions.
                        DataSet dataSet = ORM.create().queryDataSet(FpmCollectService.class.getName(), entityName,
                                queryProps, new QFilter[]{new QFilter("id", "in", waitSyncIdSet), qFilter});
                        Tuple<DynamicObjectCollection, Map<String, DynamicProperty>> tuple =
                                MetadateDealHelper.toPlainDynamicObject(dataSet, attrs, scheme);
                        DynamicObject[] bills = tuple.item1.toArray(new DynamicObject[0]);
                        // This continue leaves the try-with-resources, which closes the
                        // transaction handle before the next page.
                        if (bills.length == 0) {
                            continue;
                        }
                        count += bills.length;
                        records.addAll(collectTransfer.transfer(bills, tuple.item2));
                        // Sync registration follows the transfer inside the same page transaction
                        // and uses only the ids that passed the incremental check, together with
                        // their previous sync info.
                        registerSyncUpdate(entityName, waitSyncIdSet, syncMap);
                    } catch (Exception ex) {
                        // Marking rollback before rethrowing keeps this page's writes out when the
                        // handle closes; the rethrown exception leaves the loop and ends the
                        // scheme.
                        requiresNew.markRollback();
                        throw ex;
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure stops this scheme only; its full stack trace becomes the log's error
            // text.
            logger.error("采集中断异常，排查：", ex);
            breakError = ExceptionUtils.getStackTrace(ex);
        } finally {
            // The gather log is saved whether the scheme finished or broke off; orgs is copied
            // into a new HashSet when present.
            GatherLogger gatherLogger = GatherLoggerConvert.createGatherLogger(count, breakError, records,
                    Optional.ofNullable(orgs).map(HashSet::new).orElse(null), scheme);
            DynamicObject gatherLoggerDy = GatherLoggerConvert.convert(gatherLogger, user);
            TmcDataServiceHelper.save(new DynamicObject[]{gatherLoggerDy});
        }
    }

    /**
     * 登记已采集源单的同步更新，无同步信息的源单按版本1登记
     */
    private void registerSyncUpdate(String entityName, Set<Long> syncIdSet, Map<Long, SyncData> syncMap) {
        // Builds one entry per collected id, carrying the previous version or 1 when the bill had
        // no sync info. The entries go to FpmETLUpdateDataService as an UPDATE operation,
        // registered on an eventual-consistency session on the tmc route that is set to
        // asynchronous.
        List<Map<String, Object>> syncDataList = new ArrayList<>(syncIdSet.size());
        for (Long dataId : syncIdSet) {
            SyncData prevSyncInfo = syncMap.get(dataId);
            Map<String, Object> syncInfoMap = new HashMap<>(2);
            syncInfoMap.put("__KEY_DATA_ID", dataId);
            syncInfoMap.put("__KEY_VERSION", prevSyncInfo != null ? prevSyncInfo.getVersion() : 1);
            syncDataList.add(syncInfoMap);
        }
        CommonParam param = new CommonParam();
        param.put("__ENTITY_TYPE", entityName);
        param.put("__DATA", syncDataList);
        param.put("__OPERATE_TYPE", "UPDATE");
        ECGlobalSession.begin("fpm_etlupdate", DBRoute.of("tmc"), true);
        ECGlobalSession.setAsync(true);
        ECGlobalSession.register("tmc", "fpm", "FpmETLUpdateDataService", param);
    }
}
