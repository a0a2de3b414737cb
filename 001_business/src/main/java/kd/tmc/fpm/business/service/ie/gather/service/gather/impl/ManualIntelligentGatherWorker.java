/*
 * Runs one manual gathering pass for a scheme. It builds a query filter from the scheme's apply
 * condition and organisations, then reads the source bill ids page by page. For each page it drops
 * ids whose sync status is non-zero, loads the remaining rows and hands them to the inherited work
 * method. It then queues an asynchronous ETL update for those ids. Each page has its own
 * transaction. Whatever happens, a gather log with the accumulated records and any error text is
 * saved at the end.
 */
package kd.tmc.fpm.business.service.ie.gather.service.gather.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import kd.tmc.fpm.business.service.ie.gather.helper.MetadateDealHelper;
import kd.tmc.fpm.business.service.ie.gather.helper.SchemeGatherHelper;
import kd.tmc.fpm.business.service.ie.gather.model.ApplyOrg;
import kd.tmc.fpm.business.service.ie.gather.model.GatherLogger;
import kd.tmc.fpm.business.service.ie.gather.model.GatherRecord;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 手工触发智能采集
 *
 */
public class ManualIntelligentGatherWorker extends AbsIntelligentGatherWorker {

    private static final Log logger = LogFactory.getLog(ManualIntelligentGatherWorker.class);

    private IntelligentGatherScheme scheme;

    /**
     * The default page size of 800 applies only to the shorter constructor; the longer one
     * overwrites it.
     */
    private int pageSize = 800;

    /**
     * 采集的组织
     */
    private Set<Long> orgs;

    /**
     * The user is kept so the gather log saved in doWork's finally block can be attributed to
     * them.
     */
    private DynamicObject currUser;

    public ManualIntelligentGatherWorker(IntelligentGatherScheme scheme, Set<Long> orgs, DynamicObject currUser,
        int pageSize, SyncDataManager syncDataManager) {
        super(scheme, currUser, syncDataManager);
        this.scheme = scheme;
        this.pageSize = pageSize;
        this.orgs = orgs;
        this.currUser = currUser;
    }

    /**
     * Same as the full constructor with a page size of 800.
     */
    public ManualIntelligentGatherWorker(IntelligentGatherScheme scheme, Set<Long> orgs, DynamicObject currUser, SyncDataManager syncDataManager) {
        this(scheme, orgs, currUser, 800, syncDataManager);
    }

    @Override
    public void doWork() {
        logger.info(String.format("%s 采集方案开始采集：采集分页大小为-> %d，开始采集时间为 -> %s", scheme.getName(), pageSize, DateUtils.formatString(new Date(), "yyyyMMdd HH:mm:ss")));

        // These three are declared outside the try so the finally block can read them whether
        // gathering finishes or fails.
        String breakError = null;
        DynamicObject[] bills = null;
        List<GatherRecord> records = new ArrayList<>(10);
        try{
            /*
             * 组装查询条件，根据方案采集条件组装查询filter & 查询属性字段
             */
            MainEntityType sourceMainEntityType = MetadataServiceHelper.getDataEntityType(
                    scheme.getSourceBill());
            // The scheme's apply condition is stored as JSON and turned back into a CRCondition
            // here; the same object feeds both the attribute collection and the filter builder.
            CRCondition applyFilter = SerializationUtils.fromJsonString(
                    scheme.getApplyCondi(), CRCondition.class);
            Set<String> attrs = SchemeGatherHelper.collectQueryAttr(scheme,
                    sourceMainEntityType, applyFilter);

            String queryProps = attrs.stream().collect(Collectors.joining(","));
            logger.info(String.format("本次需要查询的属性有：%s", queryProps));

            FilterBuilder filterBuilder = new FilterBuilder(sourceMainEntityType,
                    applyFilter.getFilterCondition(), true);
            filterBuilder.buildFilter(true);
            QFilter qFilter = filterBuilder.getQFilter();
            // A null filter throws; the outer catch stores it as breakError, and the log is still
            // written.
            if(qFilter == null){
                throw new KDBizException(ResManager.loadKDString("异常：适用条件为空，检查插件校验",
                    "ManualIntelligentGatherWorker_0", "tmc-fpm-business", new Object[0]));
            }
            // mainOrg is the source entity's main-organisation field name, used below to restrict
            // bills to the allowed orgs.
            String mainOrg = sourceMainEntityType.getMainOrg();
            List<ApplyOrg> applyOrgs = scheme.getApplyOrgs();
            // 如果为空，根据插件校验代表着全部组织都适用
            if(EmptyUtil.isNoEmpty(applyOrgs)){
                //  采集方案适用组织
                Set<Long> schemeApplyOrgIds =
                    applyOrgs.stream()
                        .filter(Objects::nonNull)
                        .map(ApplyOrg::getOrgId)
                        .collect(Collectors.toSet());
                //  适用组织 & 采集器组织
                orgs = orgs
                    .stream()
                    .filter(Objects::nonNull)
                    .filter(
                        org -> schemeApplyOrgIds.contains(org)).collect(Collectors.toSet());
            }

            if(EmptyUtil.isEmpty(orgs)){
                throw new KDBizException(ResManager.loadKDString("异常：符合要求的使用组织为空，请检查采集方案配置的适用组织",
                    "ManualIntelligentGatherWorker_1", "tmc-fpm-business", new Object[0]));
            }

            qFilter.and(new QFilter(mainOrg, "in", orgs));
            logger.info(String.format("适用条件过滤 QFilter：%s", qFilter.toString()));

            // 采集数据：分页采集
            long lastId = 0L;
            // Keyset paging. Each round asks for at most pageSize ids greater than lastId, ordered
            // by id. With pageSize 800 and ids 1 to 1000, the first page is 1 to 800 and lastId
            // becomes 800. The second page is 801 to 1000, and the third is empty, which ends the
            // loop.
            while (true) {
                // Each page commits or rolls back on its own, so pages finished before a failure
                // stay committed.
                try (TXHandle requiresNew = TX.requiresNew()) {
                    try {
                        QFilter pageFilter = new QFilter("id", ">", lastId);
                        String entityName = scheme.getSourceBill();
                        DynamicObjectCollection idCollection = QueryServiceHelper.query(
                                entityName, "id", new QFilter[]{pageFilter, qFilter}, "id", pageSize);
                        if (idCollection.isEmpty()){
                            break;
                        }
                        // lastId moves forward before any filtering below, so a page whose ids are
                        // all skipped still advances the loop.
                        lastId = idCollection.get(idCollection.size() - 1).getLong("id");

                        //  获取符合条件的id
                        Set<Long> waitSyncIdSet = idCollection.stream()
                                .map(row -> row.getLong("id"))
                                .collect(Collectors.toSet());

                        //  查询同步节点信息表判断是否可以插入变更时间点表中
                        List<SyncData> syncInfo =
                                syncDataManager.getSyncInfo(new ArrayList<>(waitSyncIdSet));

                        Map<Long, SyncData> syncMap = new HashMap<>(8);
                        for (SyncData syncData : syncInfo) {
                            // Ids with a non-zero sync status are left out of this pass. Only
                            // status-0 entries are kept, so their version can be reused.
                            if (syncData.getStatus() != 0) {
                                waitSyncIdSet.remove(syncData.getId());
                                continue;
                            }
                            syncMap.put(syncData.getId(), syncData);
                        }


                        // 根据idSet查询对应的主体数据进行采集
                        if (waitSyncIdSet.isEmpty()){
                            // Skips to the next page when every id on this one was excluded;
                            // lastId has already moved on.
                            continue;
                        }

                        // 采集
                        QFilter idFilter = new QFilter("id", "in", waitSyncIdSet);
                        // The apply filter is applied again along with the id list, so only rows
                        // still meeting the condition are read with the full attribute list.
                        DataSet dsn = ORM.create().queryDataSet(
                                ManualIntelligentGatherWorker.class.getName(), entityName,
                                queryProps, new QFilter[]{idFilter, qFilter});
                        Tuple<DynamicObjectCollection, Map<String, DynamicProperty>> tuple =
                                MetadateDealHelper.toPlainDynamicObject(dsn, attrs, scheme);
                        // 处理采集结果(条)
                        DynamicObjectCollection rets = tuple.item1;

                        // bills is replaced on every page that reaches gathering; records, by
                        // contrast, keeps growing across pages.
                        bills = rets.toArray(new DynamicObject[0]);
                        List<GatherRecord> gatherRecordLst = super.work(bills, tuple.item2);
                        records.addAll(gatherRecordLst);

                        //发送消息到etl
                        CommonParam param = new CommonParam();
                        List<Map<String, Object>> syncDataList = new ArrayList<>(waitSyncIdSet.size());
                        for (Long dataId : waitSyncIdSet) {
                            SyncData prevSyncInfo = syncMap.get(dataId);
                            Map<String, Object> syncInfoMap = new HashMap<>();
                            syncInfoMap.put("__KEY_DATA_ID", dataId);
                            // Ids with no prior sync entry get version 1; the others carry their
                            // existing version.
                            int version = 1;
                            if (prevSyncInfo != null) {
                                version = prevSyncInfo.getVersion();
                            }
                            syncInfoMap.put("__KEY_VERSION", version);
                            syncDataList.add(syncInfoMap);
                        }
                        param.put("__ENTITY_TYPE", entityName);
                        param.put("__DATA", syncDataList);
                        param.put("__OPERATE_TYPE", "UPDATE");
                        //设置异步
                        ECGlobalSession.begin("fpm_etlupdate", DBRoute.of("tmc"), true);
                        ECGlobalSession.setAsync(true);
                        ECGlobalSession.register("tmc", "fpm", "FpmETLUpdateDataService", param);
                    }catch(Exception ex){
                        // The page's transaction is rolled back and the exception is rethrown to
                        // the outer catch, which stops all further paging.
                        requiresNew.markRollback();
                        throw ex;
                    }
                }
            }
        }catch(Exception ex){
            // 记录日志，在finally直接记录
            logger.error("采集中断异常，排查：", ex);
            // The full stack trace becomes the log's break error; a run with no error leaves it
            // null.
            breakError = ExceptionUtils.getStackTrace(ex);
        } finally {
            // 采集记录对象
            Integer cnt = Optional.ofNullable(bills).map((billArr) -> billArr.length).orElseGet(() -> 0);

            GatherLogger gatherLogger =
                GatherLoggerConvert.createGatherLogger(cnt,
                    breakError, records, orgs, scheme
                );
            DynamicObject gatherLoggerDy = GatherLoggerConvert.convert(gatherLogger, currUser);
            // The log is saved through the data service directly, outside any per-page
            // transaction.
            TmcDataServiceHelper.save(new DynamicObject[]{gatherLoggerDy});
        }
    }
}
