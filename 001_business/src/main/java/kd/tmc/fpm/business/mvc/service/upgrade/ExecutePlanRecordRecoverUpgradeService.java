/*
 * Rebuilds the locked and actual amounts of plan main-table data from the execution records that
 * are not deleted. updateData resolves the systems, either configured or all, and runs
 * recoverSystem for each in its own transaction. recoverSystem chooses the periods through
 * getPeriodScope, loads main-table data, and sums record amounts per datum through
 * collectExecuteRecordAmt. It then resets the bottom-level data, recalculates related upper data
 * through the relate manager, passes everything through DataResetManager and writes the amounts
 * back in batches.
 */
package kd.tmc.fpm.business.mvc.service.upgrade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.impl.SyncShrekReportDataSaveServiceImpl;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodDirection;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.upgrade.DataResetConfig;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.service.IRelateReportDataManager;
import kd.tmc.fpm.business.mvc.service.IUpgradeService;
import kd.tmc.fpm.business.mvc.service.control.factory.RelateReportDataManagerFactory;
import kd.tmc.fpm.business.mvc.service.control.factory.UpgradeConfigParserFactory;
import kd.tmc.fpm.business.mvc.service.upgrade.manage.DataResetManager;
import kd.tmc.fpm.business.service.rpc.param.IParam;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * [数据重置]根据执行记录恢复计划表额度
 * 按配置的体系、报表类型、期间（或日期范围）、业务单据，重新汇总未删除执行记录的预占（锁定）金额与实占金额，
 * 写回匹配的计划表数据，再按关联关系重算上级数据的额度；开启重置时先将范围内数据的额度（含占用中额度）置0
 */
public class ExecutePlanRecordRecoverUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(ExecutePlanRecordRecoverUpgradeService.class);

    /**
     * Cap on the record page size, and the write batch size used when the configured batch size is
     * not positive.
     */
    private static final int DEFAULT_BATCH_SIZE = 10000;

    /**
     * Parameters are bound as lock amount, actual amount, entry id, in that order, by the write
     * loop in recoverSystem.
     */
    private static final String UPDATE_AMT_SQL = "update t_fpm_reportdatamain set flockamt=?,frealamt=? where fentryid=?";

    private final DataResetConfig dataResetConfig;

    private final IDimensionRepository dimensionRepository = FpmServiceFactory.getBizService(IDimensionRepository.class);

    private final IReportDataQueryService reportDataQueryService = new ReportDataQueryService();

    /**
     * 升级服务入口：由升级参数解析配置
     */
    public ExecutePlanRecordRecoverUpgradeService(IParam param) {
        // The parser chosen for the parameter must return a DataResetConfig, or the cast throws
        // ClassCastException.
        this((DataResetConfig) UpgradeConfigParserFactory.getConfigParser(param).parse(param));
    }

    public ExecutePlanRecordRecoverUpgradeService(DataResetConfig dataResetConfig) {
        this.dataResetConfig = dataResetConfig;
    }

    @Override
    public void updateData() {
        Set<Long> systemIds = dataResetConfig.getSystemIds();
        // An empty system set means every system in fpm_bodysysmanage.
        if (EmptyUtil.isEmpty(systemIds)) {
            DynamicObjectCollection systemColl = QueryServiceHelper.query("fpm_bodysysmanage", "id", new QFilter[0]);
            systemIds = systemColl.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        }
        DataResetManager dataResetManager = new DataResetManager(dataResetConfig);
        for (Long systemId : systemIds) {
            // Each system gets its own transaction handle. An exception marks it for rollback and
            // is rethrown, which also stops the remaining systems from being processed.
            try (TXHandle txHandle = TX.required()) {
                try {
                    recoverSystem(dimensionRepository.loadSystem(systemId), dataResetManager);
                } catch (Exception e) {
                    txHandle.markRollback();
                    throw e;
                }
            }
        }
    }

    private void recoverSystem(FundPlanSystem system, DataResetManager dataResetManager) {
        List<Long> periodIds = getPeriodScope(system);
        if (EmptyUtil.isEmpty(periodIds)) {
            logger.info("执行记录恢复：体系[{}]无需要处理的期间", system.getId());
            return;
        }
        // 1. 范围内的计划表主表数据
        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        // Only main-table data of the periods in scope is loaded, optionally limited to the
        // configured report types. Dimension values are needed later for the subject check.
        queryObject.setReportPeriodIds(periodIds);
        queryObject.setMainTable(true);
        if (EmptyUtil.isNoEmpty(dataResetConfig.getReportTypeIds())) {
            queryObject.setReportTypeIds(new ArrayList<>(dataResetConfig.getReportTypeIds()));
        }
        queryObject.setNeedDimIfValueIsNotEmpty(true);
        List<ReportData> reportDataList = ReportHelper.convert(reportDataQueryService.queryReportData(queryObject));
        if (EmptyUtil.isEmpty(reportDataList)) {
            return;
        }
        // Keyed by id in query order; for a duplicate id the first datum is kept, so later steps
        // see one object per id.
        Map<Long, ReportData> reportDataMap = reportDataList.stream()
                .collect(Collectors.toMap(ReportData::getId, rd -> rd, (a, b) -> a, LinkedHashMap::new));

        // 2. 汇总执行记录金额（执行记录金额单位为元）
        Map<Long, BigDecimal> lockAmtMap = new HashMap<>(reportDataMap.size());
        Map<Long, BigDecimal> actAmtMap = new HashMap<>(reportDataMap.size());
        // Passing the key set limits summing to the data loaded above, so record amounts that
        // point at other data are ignored.
        collectExecuteRecordAmt(system.getId(), reportDataMap.keySet(), lockAmtMap, actAmtMap);

        // 3. 计算底层数据的正确额度：期初科目的实际数不由执行记录产生，保持不变
        List<Long> periodStartSubjectIds = getSubjectIds(system, true);
        Map<Long, BigDecimal[]> oldAmtMap = new HashMap<>(reportDataMap.size());
        List<ReportData> sourceReportDataList = new ArrayList<>(16);
        List<ReportData> recordReportDataList = new ArrayList<>(16);
        for (ReportData reportData : reportDataList) {
            // Old amounts are captured before any change so that the detail log can show old and
            // new values.
            oldAmtMap.put(reportData.getId(), new BigDecimal[]{reportData.getLockAmt(), reportData.getActAmt()});
            boolean hasRecord = lockAmtMap.containsKey(reportData.getId()) || actAmtMap.containsKey(reportData.getId());
            boolean hasAmt = isNotZero(reportData.getLockAmt()) || isNotZero(reportData.getActAmt());
            // The lock amount is always overwritten with the summed record amount, or zero,
            // converted through getReportActAmount.
            reportData.setLockAmt(reportData.getReportActAmount(lockAmtMap.getOrDefault(reportData.getId(), BigDecimal.ZERO)));
            // Unless the config ignores period start and end, a beginning-period subject keeps its
            // actual amount.
            boolean periodStart = !dataResetConfig.isIgnorePeriodStartEnd()
                    && periodStartSubjectIds.contains(reportData.getDimValByDimType(DimensionType.SUBJECTS));
            if (!periodStart) {
                reportData.setActAmt(reportData.getReportActAmount(actAmtMap.getOrDefault(reportData.getId(), BigDecimal.ZERO)));
            }
            // Data with records is both recorded and a source. Data with a non-zero old amount but
            // no record is only a source, so its related upper data is still recalculated. Data
            // with neither is in neither list but is still written back below.
            if (hasRecord) {
                recordReportDataList.add(reportData);
                sourceReportDataList.add(reportData);
            } else if (hasAmt) {
                sourceReportDataList.add(reportData);
            }
        }

        // 4. 关联（上级）数据按底层数据重算
        Map<Long, ReportData> resultMap = new LinkedHashMap<>(reportDataMap);
        if (EmptyUtil.isNoEmpty(sourceReportDataList)) {
            // Every subject that has a period direction is passed as an exclusion to both relate
            // lookups.
            List<Long> excludeSubjectIds = getSubjectIds(system, false);
            // 只有额度、无执行记录的数据若是执行记录数据的关联数据，则不作为底层数据
            if (EmptyUtil.isNoEmpty(recordReportDataList)) {
                // Related data of the recorded data is removed from the sources, so an upper datum
                // that still holds an old amount is recalculated rather than treated as
                // bottom-level.
                Set<Long> recordRelateIds = RelateReportDataManagerFactory.getRelateReportDataManager(recordReportDataList)
                        .getRelateReportDataListBySourceIfExclude(recordReportDataList, excludeSubjectIds).stream()
                        .map(ReportData::getId).collect(Collectors.toSet());
                sourceReportDataList.removeIf(rd -> recordRelateIds.contains(rd.getId()));
            }
            IRelateReportDataManager relateReportDataManager = RelateReportDataManagerFactory.getRelateReportDataManager(sourceReportDataList);
            List<ReportData> relateReportDataList = relateReportDataManager.getRelateReportDataListBySourceIfExclude(sourceReportDataList, excludeSubjectIds);
            if (EmptyUtil.isNoEmpty(relateReportDataList)) {
                Set<Long> relateIds = relateReportDataList.stream().map(ReportData::getId).collect(Collectors.toSet());
                // The sources go into the recalculation with the related data, but only the
                // related data's results replace entries in resultMap; sources keep the values set
                // in step 3.
                List<ReportData> calculateList = new ArrayList<>(relateReportDataList);
                calculateList.addAll(sourceReportDataList);
                relateReportDataManager.reCalculateRelateDataByDAG(calculateList).stream()
                        .filter(rd -> relateIds.contains(rd.getId()))
                        .forEach(rd -> resultMap.put(rd.getId(), rd));
            }
        }

        // 5. 重置并写回额度
        List<ReportData> resultList = new ArrayList<>(resultMap.values());
        // resetData runs on the full list before the change log and the write, so both see
        // whatever it changes.
        dataResetManager.resetData(resultList);
        DataResetManager.DetailLog<ReportData> detailLog = new DataResetManager.DetailLog<>(dataResetConfig,
                rd -> rd.getId() + ":" + Arrays.toString(oldAmtMap.get(rd.getId())) + "->[" + rd.getLockAmt() + ", " + rd.getActAmt() + "]");
        // A datum is logged when its lock or actual amount changed by sameAmt. Related data that
        // was not loaded in step 1 has no old entry, so it is always logged.
        resultList.stream()
                .filter(rd -> !oldAmtMap.containsKey(rd.getId())
                        || !sameAmt(oldAmtMap.get(rd.getId())[0], rd.getLockAmt())
                        || !sameAmt(oldAmtMap.get(rd.getId())[1], rd.getActAmt()))
                .forEach(rd -> detailLog.addItem("recoverAmt", rd));
        detailLog.print();
        IDataSaveService dataSaveService = new SyncShrekReportDataSaveServiceImpl(FpmServiceFactory.getBizService(IDataSaveService.class));
        // Example: 25000 results and no positive batch size give three updates of 10000, 10000 and
        // 5000 rows.
        int batchSize = dataResetConfig.getBatchSize() > 0 ? dataResetConfig.getBatchSize() : DEFAULT_BATCH_SIZE;
        for (int start = 0; start < resultList.size(); start += batchSize) {
            List<ReportData> batch = resultList.subList(start, Math.min(start + batchSize, resultList.size()));
            // The sublist view is copied into a new list before it is handed to the save service.
            dataSaveService.updateAndCheckResult(() -> UPDATE_AMT_SQL, new ArrayList<>(batch), (rd, params) -> {
                params.add(zeroIfNull(rd.getLockAmt()));
                params.add(zeroIfNull(rd.getActAmt()));
                params.add(rd.getId());
            });
        }
        logger.info("执行记录恢复：体系[{}]处理计划表数据[{}]条，其中有执行记录[{}]条", system.getId(), resultList.size(), recordReportDataList.size());
    }

    /**
     * 分页汇总体系下未删除执行记录的金额：预占类操作计入锁定额度，实占类操作计入实际额度（释放、取消记录金额为负数）
     */
    private void collectExecuteRecordAmt(Long systemId, Set<Long> reportDataIds,
                                         Map<Long, BigDecimal> lockAmtMap, Map<Long, BigDecimal> actAmtMap) {
        // The page size never exceeds DEFAULT_BATCH_SIZE even when a larger batch size is
        // configured, e.g. 20000 gives pages of 10000.
        int pageSize = dataResetConfig.getBatchSize() > 0 ? Math.min(dataResetConfig.getBatchSize(), DEFAULT_BATCH_SIZE) : DEFAULT_BATCH_SIZE;
        long lastId = 0L;
        while (true) {
            List<QFilter> filters = new ArrayList<>(4);
            // Keyset paging: records are ordered by id and each page starts after the last id of
            // the previous one, so no record is read twice. An empty page ends the loop.
            filters.add(new QFilter("id", ">", lastId));
            filters.add(new QFilter("bodysys", "=", systemId));
            filters.add(new QFilter("deleteflag", "=", "0"));
            // Configured bill ids limit the sums to records of those business bills.
            if (EmptyUtil.isNoEmpty(dataResetConfig.getBillIds())) {
                filters.add(new QFilter("bizbillid", "in", dataResetConfig.getBillIds()));
            }
            DynamicObjectCollection recordColl = QueryServiceHelper.query("fpm_executeplan",
                    "id,matchedreportdataids,realamt,planexecuteop", filters.toArray(new QFilter[0]), "id", pageSize);
            if (EmptyUtil.isEmpty(recordColl)) {
                return;
            }
            lastId = recordColl.get(recordColl.size() - 1).getLong("id");
            for (DynamicObject record : recordColl) {
                PlanExecuteOpType opType = PlanExecuteOpType.get(record.getString("planexecuteop"));
                String matchedIds = record.getString("matchedreportdataids");
                // Records with an unknown operation type or no matched data are skipped.
                if (Objects.isNull(opType) || EmptyUtil.isEmpty(matchedIds)) {
                    continue;
                }
                BigDecimal amount = zeroIfNull(record.getBigDecimal("realamt"));
                // Occupy-type operations add to lock amounts, and all other operations add to
                // actual amounts.
                Map<Long, BigDecimal> amtMap = opType.isOccupyOp() ? lockAmtMap : actAmtMap;
                // A record's full amount is added to every matched datum in scope, e.g. two occupy
                // records of 100 and -30 on datum 11 give it a lock amount of 70.
                Arrays.stream(matchedIds.split(","))
                        .filter(EmptyUtil::isNoEmpty)
                        .map(s -> Long.valueOf(s.trim()))
                        .filter(reportDataIds::contains)
                        .forEach(id -> amtMap.merge(id, amount, BigDecimal::add));
            }
        }
    }

    /**
     * 需要处理的期间：指定期间优先，否则取日期范围内的期间；按报表类型过滤
     */
    private List<Long> getPeriodScope(FundPlanSystem system) {
        Set<Long> periodSet = dataResetConfig.getPeriodSet();
        Set<Long> reportTypeIds = dataResetConfig.getReportTypeIds();
        // A non-empty period set replaces the date range entirely. Report type ids are compared
        // with each period's period type id.
        return system.getMainDimensionByDimType(DimensionType.PERIOD).getAllDimMemberList().stream()
                .map(PeriodMember.class::cast)
                .filter(p -> EmptyUtil.isEmpty(periodSet) ? inDateRange(p) : periodSet.contains(p.getId()))
                .filter(p -> EmptyUtil.isEmpty(reportTypeIds) || reportTypeIds.contains(p.getPeriodTypeId()))
                .map(PeriodMember::getId)
                .collect(Collectors.toList());
    }

    private boolean inDateRange(PeriodMember periodMember) {
        // A period counts only when its start is not before the configured start and its end is
        // not after the configured end. A missing period date fails any bound that is set, and an
        // unset bound lets every period through.
        if (Objects.nonNull(dataResetConfig.getStartDate())
                && (Objects.isNull(periodMember.getStartDate()) || periodMember.getStartDate().before(dataResetConfig.getStartDate()))) {
            return false;
        }
        return Objects.isNull(dataResetConfig.getEndDate())
                || (Objects.nonNull(periodMember.getEndDate()) && !periodMember.getEndDate().after(dataResetConfig.getEndDate()));
    }

    /**
     * 带期间方向的科目；onlyPeriodStart 为 true 时只取期初科目
     */
    private List<Long> getSubjectIds(FundPlanSystem system, boolean onlyPeriodStart) {
        // A system without a subject dimension yields no subjects, so neither the period-start
        // check nor the exclusions apply.
        if (Objects.isNull(system.getMainDimensionByDimType(DimensionType.SUBJECTS))) {
            return Collections.emptyList();
        }
        // With onlyPeriodStart false, every subject with a period direction is returned.
        return system.getMainDimensionByDimType(DimensionType.SUBJECTS).getAllDimMemberList().stream()
                .map(AccountMember.class::cast)
                .filter(m -> Objects.nonNull(m.getPeriodDirection()))
                .filter(m -> !onlyPeriodStart || m.getPeriodDirection() == PeriodDirection.BEGINNING)
                .map(AccountMember::getId)
                .collect(Collectors.toList());
    }

    private static boolean isNotZero(BigDecimal amt) {
        return Objects.nonNull(amt) && amt.compareTo(BigDecimal.ZERO) != 0;
    }

    private static boolean sameAmt(BigDecimal a, BigDecimal b) {
        // Null counts as zero and compareTo ignores scale, so 1.0 and 1.00 count as the same
        // amount.
        return zeroIfNull(a).compareTo(zeroIfNull(b)) == 0;
    }

    private static BigDecimal zeroIfNull(BigDecimal amt) {
        return Objects.isNull(amt) ? BigDecimal.ZERO : amt;
    }
}
