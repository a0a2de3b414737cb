/*
 * Checks that plan report amounts agree with execution records. For each inspected period it
 * streams execution records created before the run began and sums their amounts per matched report
 * data id. Occupy operations go into a lock map and all others into an actual map. The matching
 * report data inside the inspected periods is then loaded, the sums are converted to each report's
 * amount unit in a ControlAmountCache, and a handler chain compares bottom-level and related data
 * and writes its result to the log.
 */
package kd.tmc.fpm.business.mvc.service.inspection.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.inspection.AmtConsistencyExecRecord;
import kd.tmc.fpm.business.domain.model.inspection.BatchDataSet;
import kd.tmc.fpm.business.domain.model.inspection.InspectQueryParam;
import kd.tmc.fpm.business.domain.model.inspection.log.AmtConsistencyLog;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.service.inspection.compare.BottomCompareHandler;
import kd.tmc.fpm.business.mvc.service.inspection.compare.DataPackageHandler;
import kd.tmc.fpm.business.mvc.service.inspection.compare.InspectChainContext;
import kd.tmc.fpm.business.mvc.service.inspection.compare.InspectHandlerChain;
import kd.tmc.fpm.business.mvc.service.inspection.compare.RelateCompareHandler;
import kd.tmc.fpm.business.mvc.service.inspection.constants.InspectQueryParamKeyConstant;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.query.IInspectDataQueryService;
import kd.tmc.fpm.business.mvc.service.inspection.query.impl.AmountConsistencyQueryService;

/**
 * 执行金额一致性核查
 * 按期间汇总未删除执行记录的预占（锁定）金额与实占金额，与计划表中匹配数据的锁定额度、实际额度比较；
 * 再比较关联计划科目维度组合的计算结果，不一致的数据写入一致性核查日志
 */
public class AmountConsistencyInspectService extends AbstractDataInspectService<AmtConsistencyLog> {

    /**
     * Loads report data by id, dimensions included, for the records that matched.
     */
    private final IReportDataQueryService reportDataQueryService = new ReportDataQueryService();

    public AmountConsistencyInspectService(InspectContext inspectContext) {
        super(inspectContext);
    }

    @Override
    protected void doDataInspect(AmtConsistencyLog amtConsistencyLog) {
        FundPlanSystem system = inspectContext.getSystem();
        // The context must carry a date range, because its period set is read without a null
        // check.
        Set<Long> periodIdSet = inspectContext.getInspectDateRange().getAllPeriodMemberIdList();
        // With no periods the method returns before setting a result, so the log keeps whatever
        // result it already had.
        if (EmptyUtil.isEmpty(periodIdSet)) {
            logger.info("金额一致性核查：核查期间为空，不做核查");
            return;
        }
        // Copied to a list because the query parameter is given a list of organization ids.
        List<Long> orgIdList = new ArrayList<>(getReportOrgScope(system));
        // 只核查本次核查开始前生成的执行记录
        Date createTime = new Date();

        // 报表数据id -> 执行记录汇总的预占/实占金额（执行记录金额，单位为元）
        Map<Long, BigDecimal> lockAmtMap = new HashMap<>(256);
        // Keyed by report data id like the lock map; a key may appear in either map or in both.
        Map<Long, BigDecimal> actAmtMap = new HashMap<>(256);
        IInspectDataQueryService<AmtConsistencyExecRecord> queryService = new AmountConsistencyQueryService();
        // One query runs per period, and all of them accumulate into the same two maps; ids from
        // two periods are simply summed under their own keys.
        for (Long periodId : periodIdSet) {
            InspectQueryParam queryParam = new InspectQueryParam()
                    .addParam(InspectQueryParamKeyConstant.AMOUNT_CONSISTENCY_INSPECT_REPORT_ORG, orgIdList)
                    .addParam(InspectQueryParamKeyConstant.AMOUNT_CONSISTENCY_INSPECT_REPORT_PERIOD, periodId)
                    .addParam(InspectQueryParamKeyConstant.AMOUNT_CONSISTENCY_CREATE_TIME, createTime);
            // Try-with-resources closes the batch data set even if the aggregation throws.
            try (BatchDataSet<AmtConsistencyExecRecord> batchDataSet = queryService.query(inspectContext, queryParam)) {
                while (batchDataSet.hasNext()) {
                    for (AmtConsistencyExecRecord execRecord : batchDataSet.getBatchData()) {
                        collectRecordAmount(execRecord, lockAmtMap, actAmtMap);
                    }
                }
            }
        }
        // The union of both maps' keys, so report data with only locked or only actual amounts is
        // still checked.
        Set<Long> reportDataIds = new HashSet<>(lockAmtMap.keySet());
        reportDataIds.addAll(actAmtMap.keySet());
        if (EmptyUtil.isEmpty(reportDataIds)) {
            logger.info("金额一致性核查：核查范围内无执行记录");
            return;
        }

        // 加载执行记录匹配的计划表数据，只比较核查期间内的数据
        List<ReportData> matchedReportDataList = loadReportData(new ArrayList<>(reportDataIds)).stream()
                .filter(rd -> periodIdSet.contains(rd.getReportPeriodId()))
                .collect(Collectors.toList());
        // Records that match only report data outside the inspected periods give nothing to
        // compare, so the method ends with no result set.
        if (EmptyUtil.isEmpty(matchedReportDataList)) {
            return;
        }
        // 按报表数据的金额单位换算执行记录金额
        ControlAmountCache controlAmountCache = new ControlAmountCache();
        // The cache is seeded from the matched report data before the amounts derived from the
        // records are written into it.
        controlAmountCache.init(matchedReportDataList, system.getId());
        for (ReportData reportData : matchedReportDataList) {
            Long reportDataId = reportData.getId();
            // A missing sum counts as zero, so report data with no occupy records is compared
            // against 0 converted into its own unit.
            controlAmountCache.updateLockAmount(reportDataId,
                    reportData.getReportActAmount(lockAmtMap.getOrDefault(reportDataId, BigDecimal.ZERO)));
            controlAmountCache.updateActAmount(reportDataId,
                    reportData.getReportActAmount(actAmtMap.getOrDefault(reportDataId, BigDecimal.ZERO)));
        }
        // The merge function keeps the first entry, so a duplicate report data id cannot make
        // toMap throw.
        Map<Long, ControlAmountCache.AmountInfo> amountInfoMap = controlAmountCache.getAllData().stream()
                .collect(Collectors.toMap(ControlAmountCache.AmountInfo::getReportDataId, a -> a, (a, b) -> a));

        // 底层数据比较 -> 关联数据比较 -> 组装异常信息
        InspectChainContext chainContext = new InspectChainContext(amtConsistencyLog, matchedReportDataList, amountInfoMap, system);
        // Handlers run in the order added: bottom-level comparison, then related-data comparison,
        // then packaging of the exception details.
        new InspectHandlerChain()
                .addHandler(new BottomCompareHandler())
                .addHandler(new RelateCompareHandler())
                .addHandler(new DataPackageHandler())
                .doHandle(chainContext);

        amtConsistencyLog.setExecResult(chainContext.getExecResult());
        // A repair is marked PENDING only when the chain found an inconsistency.
        if (chainContext.getExecResult().isException()) {
            amtConsistencyLog.setInspectionRepairResult(InspectionRepairResult.PENDING);
        }
    }

    /**
     * 汇总执行记录金额：预占类操作计入锁定额度，实占类操作计入实际额度；释放、取消记录的金额为负数，直接累加即可
     */
    private void collectRecordAmount(AmtConsistencyExecRecord execRecord, Map<Long, BigDecimal> lockAmtMap,
                                     Map<Long, BigDecimal> actAmtMap) {
        // Deleted records, records with no operation type and records matched to no report data
        // are all skipped.
        if (Boolean.TRUE.equals(execRecord.getDeleteStatus()) || Objects.isNull(execRecord.getExecuteOpType())
                || EmptyUtil.isEmpty(execRecord.getMatchedReportDataIdList())) {
            return;
        }
        // A null amount adds nothing, but the merge below still creates a zero entry for each
        // matched id.
        BigDecimal actAmount = Objects.isNull(execRecord.getActAmount()) ? BigDecimal.ZERO : execRecord.getActAmount();
        // Occupy-type operations feed the lock map; every other operation type feeds the actual
        // map.
        Map<Long, BigDecimal> amtMap = execRecord.getExecuteOpType().isOccupyOp() ? lockAmtMap : actAmtMap;
        for (Long reportDataId : execRecord.getMatchedReportDataIdList()) {
            // Each matched id receives the full amount; for example, records of 100 and -30 on the
            // same id sum to 70.
            amtMap.merge(reportDataId, actAmount, BigDecimal::add);
        }
    }

    /**
     * 核查的编报主体范围，未指定时为体系组织维度下的所有成员
     */
    private Set<Long> getReportOrgScope(FundPlanSystem system) {
        Set<Long> inspectReportOrgScope = inspectContext.getInspectReportOrgScope();
        // A non-empty scope from the context wins; otherwise every member of the system's
        // organization dimension is inspected.
        if (EmptyUtil.isNoEmpty(inspectReportOrgScope)) {
            return inspectReportOrgScope;
        }
        return system.getMainDimensionByDimType(DimensionType.ORG).getAllDimMemberList().stream()
                .map(DimMember::getId)
                .collect(Collectors.toSet());
    }

    private List<ReportData> loadReportData(List<Long> reportDataIds) {
        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        queryObject.setIdList(reportDataIds);
        // Asks the query to return dimension data along with values that are not empty.
        queryObject.setNeedDimIfValueIsNotEmpty(true);
        List<ReportDataQueryResult> resultList = reportDataQueryService.queryReportData(queryObject);
        // Converts the raw query rows into ReportData domain objects for the comparison.
        return ReportHelper.convert(resultList);
    }

    @Override
    protected AmtConsistencyLog getLogInstance() {
        return new AmtConsistencyLog();
    }
}
