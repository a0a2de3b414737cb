/*
 * Sums an approved planning report's data upward into the sum-plan reports of its ancestor orgs
 * and saves the results. The constructor loads the system's sum configuration for the report's
 * period type and maps each org member id to whether that org is a sum approval node. upperSum
 * checks that the report qualifies, then walks up the parent orgs. It sums into each configured
 * parent that has a sum report and persists the result through batchSaveOrUpdate and
 * saveReportData. It stops at the top, on a failed level, or at an unapproved sum report.
 */
package kd.tmc.fpm.business.dataproc.save.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.IReportDataSaveService;
import kd.tmc.fpm.business.dataproc.save.domain.UpdateResult;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.DetailEntryReportData;
import kd.tmc.fpm.business.domain.model.sumplan.MainEntryReportData;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanUpdateInfo;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.domain.service.ISumPlanService;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportQDTO;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

import org.apache.commons.collections4.CollectionUtils;

/**
 * <h1>报表数据批量向上汇总</h1>
 */
public class ReportDataBatchUpperSumService {

    private static final Log logger = LogFactory.getLog(ReportDataBatchUpperSumService.class);

    protected IDataSaveService iDataSaveService;
    protected ISumPlanService iSumPlanService;
    protected IReportRepository iReportRepository;
    protected ISumPlanRepository iSumPlanRepository;
    private IReportService iReportService;
    private IReportDataSaveService iReportDataSaveService;
    private IReportDataQueryService iReportDataQueryService;

    protected Report report;

    protected FundPlanSystem fundPlanSystem;

    //汇总方案参数配置
    protected SumPlanParamConfig sumPlanParamConfig;
    //资金组织-是否进入审批节点
    private Map<Long, Boolean> sumOrgConfigMap;

    // 存储变化的指标成员
    private List<MetricMember> updateMetricMembers;

    public ReportDataBatchUpperSumService(Report report, FundPlanSystem fundPlanSystem, List<MetricMember> metricMembers) {
        this.iReportRepository = FpmServiceFactory.getBizService(IReportRepository.class);
        this.iDataSaveService = FpmServiceFactory.getBizService(IDataSaveService.class);
        this.iSumPlanService = FpmServiceFactory.getBizService(ISumPlanService.class);
        this.iSumPlanRepository = FpmServiceFactory.getBizService(ISumPlanRepository.class);
        this.iReportService = FpmServiceFactory.getBizService(IReportService.class);
        this.iReportDataSaveService = FpmServiceFactory.getBizService(IReportDataSaveService.class);
        this.iReportDataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);
        this.report = report;
        this.fundPlanSystem = fundPlanSystem;
        // A null config is allowed: the map is then empty, so no parent counts as an approval node
        // and upperSum climbs to the top without summing anything.
        this.sumPlanParamConfig = iSumPlanRepository.loadSumConfigBySystem(fundPlanSystem.getId(), report.getReportPeriodType().getReportPeriodId());
        // Collectors.toMap throws IllegalStateException if two config entries share an org member
        // id.
        this.sumOrgConfigMap = Objects.nonNull(sumPlanParamConfig) ? sumPlanParamConfig.getConfigInfoList().stream().collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, SumPlanParamConfigInfo::isSumAuditNode)) : new HashMap<>(2);
        // These metric members are passed unchanged to the sum call at every level.
        this.updateMetricMembers = metricMembers;
    }

    /**
     * 审批通过的编制报表向组织汇总
     *
     * @return 汇总成功true
     */
    public boolean upperSum() {
        // try-with-resources closes the span on every return path.
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(ReportDataBatchUpperSumService.class.getSimpleName() + "process")) {
            logger.info("报表数据批量向上汇总-开始-报表[{}]", report.getId());

            span.addTag("validate before report upperSum");
            if (!validateBeforeReportUpperSum()) {
                return false;
            }

            span.addTag("planning report upperSum");

            // Counts the sum reports the data was summed into; it is used only in the final log
            // line.
            int successSize = 0;
            //从编制表开始向上汇总
            OrgMember currReportOrg = this.getReportOrg();
            boolean allowSumFlag = true;
            // Example: the report's org is A, and A's parent B is not an approval node. B's parent
            // C is an approval node whose sum report is not in AUDIT status. B is skipped, the
            // report is summed into C, successSize becomes 1, and the loop ends because
            // allowSumFlag turns false.
            while (Objects.nonNull(currReportOrg) && allowSumFlag) {
                OrgMember parentSumOrg = (OrgMember) currReportOrg.getParent();
                //递归到顶层终止
                if (Objects.isNull(parentSumOrg)) {
                    break;
                }
                //上级组织未配置为汇总审批节点则跳过
                if (!sumOrgConfigMap.getOrDefault(parentSumOrg.getId(), Boolean.FALSE)) {
                    // Orgs missing from the config map default to FALSE, so they are passed over
                    // and the walk continues from them.
                    currReportOrg = parentSumOrg;
                    continue;
                }

                //根据资金组织获取当前组织的汇总表
                SumPlanReport parentSumPlanReport = this.getSumPlanSimpleReport(parentSumOrg, report.getCurrentReportPeriod().getId());
                //上级组织汇总表为空时, 跳过该级继续向上
                if (Objects.isNull(parentSumPlanReport)) {
                    // An approval-node org with no sum report for the current period is not an
                    // error; the walk simply moves on.
                    currReportOrg = parentSumOrg;
                    continue;
                }
                //本级向上一级汇总
                if (!sumAtEachLevel(parentSumOrg, report, parentSumPlanReport)) {
                    //本级向上一级汇总失败, 不再继续向上汇总
                    break;
                }

                //汇总表未审批通过时, 不再向上一级汇总
                currReportOrg = parentSumOrg;
                // Only an approved sum report lets the walk go higher, so levels above a pending
                // sum report are not summed.
                allowSumFlag = parentSumPlanReport.getProcessStatus() == ReportProcessStatus.AUDIT;
                successSize++;
            }

            logger.info("报表数据批量向上汇总-结束-报表[{}]-共向[{}]个汇总表成功汇总", report.getId(), successSize);
            // Returns true whenever the preconditions held, even if no level was summed or a level
            // failed; only the precondition check returns false.
            return true;
        }
    }

    /**
     * 校验报表向上汇总先决条件
     *
     * @return 是否能够向上汇总
     */
    private boolean validateBeforeReportUpperSum() {
        // Only an approved main-table planning report with data qualifies; any other report is
        // logged and skipped without error.
        if (!report.getTemplate().isMainTable()
                || report.getProcessStatus() != ReportProcessStatus.AUDIT
                || report.getTemplate().getTemplateUse() != TemplateUseType.PLANING
                || CollectionUtils.isEmpty(report.getReportDataList())) {
            //报表状态不符合要求-不汇总
            logger.info("报表数据批量向上汇总-报表[{}]状态[{}][{}][{}]不符合要求-不汇总",
                    report.getId(),
                    report.getProcessStatus(),
                    report.getReportStatus(),
                    report.getTemplate().getTemplateUse()
            );
            return false;
        }

        //是否存在有效数据
        Optional<ReportData> reportDataOpt = report.getReportDataList()
                .stream()
                .filter(rd -> !rd.isAuxiliaryInfo())
                .findAny();
        // Rows marked as auxiliary info do not count, so a report holding only such rows is not
        // summed. This check also guarantees that getReportOrg finds a row.
        if (!reportDataOpt.isPresent()) {
            //不存在有效数据
            logger.info("报表数据批量向上汇总-报表[{}]不存在有效数据", report.getId());
            return false;
        }

        return true;
    }

    /**
     * 编制报表向汇总表汇总
     */
    private boolean sumAtEachLevel(OrgMember sumOrg, Report report, SumPlanReport upperSumReport) {
        // The sum call takes a list, so the single report is wrapped in one.
        List<Report> reportList = new ArrayList<>(1);
        reportList.add(report);
        // The lock name combines the account id and the sum org id. Concurrent sums into the same
        // org therefore run one at a time, while sums into different orgs are not blocked by each
        // other.
        String dLockName = String.format("%s.%s.%s", CacheKeyUtil.getAcctId(), "planingReportUpperSum", sumOrg.getId());
        // 向上汇总
        FpmOperateResult<SumPlanUpdateInfo> upperSumResult =  CommonUtils.processInDLock(dLockName, () -> iSumPlanService.sdkReportPlanReportUpperSum(reportList,
                upperSumReport,
                fundPlanSystem,
                updateMetricMembers));
        if (!upperSumResult.isSuccess()) {
            logger.info("编制表[{}]向汇总表[{}]汇总-失败", report, upperSumReport.getId());
            return false;
        }
        // A level whose sum succeeded still counts as failed for the walk if persisting its
        // changes fails.
        return batchSaveOrUpdate(upperSumResult.getData());
    }

    /**
     * 获取组织汇总报表简要信息
     */
    private SumPlanReport getSumPlanSimpleReport(OrgMember sumOrg, Long reportPeriodId) {
        ReportQDTO reportQDTO = new ReportQDTO();
        reportQDTO.setReportOrgId(sumOrg.getId());
        reportQDTO.setReportPeriodId(reportPeriodId);
        reportQDTO.setReportPlanType(ReportPlanType.SUMPLAN);
        // Loads lightweight sum-plan reports for this org and period, with the template, company
        // and period members filled in.
        List<Report> sumPlanReportList = iReportRepository.loadSimpleReport(reportQDTO, propDTO -> {
            propDTO.setNeedTemplate(true);
            propDTO.setNeedCompanyMember(true);
            propDTO.setNeedPeriodMember(true);
        });
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(sumPlanReportList)) {
            // Each loaded report is cast to SumPlanReport and the first one is used; if there are
            // several matches, the rest are ignored.
            List<SumPlanReport> finalSumPlanReportList = sumPlanReportList.stream().map(item -> ((SumPlanReport) item)).collect(Collectors.toList());
            return finalSumPlanReportList.get(0);
        }
        return null;
    }

    /**
     * 获取报表组织
     * @return 报表组织
     */
    private OrgMember getReportOrg() {
        // Depends on validateBeforeReportUpperSum having ensured that a non-auxiliary row exists.
        // The org id is read from whichever such row findAny returns.
        ReportData reportData = report.getReportDataList().stream().filter(rd -> !rd.isAuxiliaryInfo()).findAny().get();
        Long reportOrgId = (Long) reportData.getDimValByDimType(DimensionType.ORG);
        // Searches every member of the system's ORG dimensions for that id; Optional.get throws
        // NoSuchElementException if none matches.
        return fundPlanSystem.getDimList()
                .stream()
                .filter(dim -> dim.getDimType() == DimensionType.ORG)
                .map(Dimension::getAllDimMemberList)
                .flatMap(Collection::stream)
                .filter(member -> Objects.equals(reportOrgId, member.getId()))
                .map(member -> (OrgMember) member)
                .findAny()
                .get();
    }


    /**
     * 批量汇总数据-保存或更新
     *
     * @return 更新或保存成功true
     */
    private boolean batchSaveOrUpdate(SumPlanUpdateInfo sumPlanUpdateInfo) {

        // A null update info means there is nothing to persist, which counts as success.
        if (Objects.isNull(sumPlanUpdateInfo)) {
            return true;
        }

        //更新的编制报表数据
        List<ReportData> updateReportDataList = sumPlanUpdateInfo.getUpdateReportDataList();
        logger.info("开始更新需要更新的编制数据：{}条", updateReportDataList.size());
        // For each row, the binder appends the six amounts and then the row id as positional
        // parameters, so reordering these calls shifts which value lands where.
        FpmOperateResult<UpdateResult> updateResult = iDataSaveService.update(IDataSaveService.Constants.SUM_REPORT_REPORT_DATA_UPDATE_BY_SDK, updateReportDataList, (t, d) -> {
            d.add(t.getPlanAmt());
            d.add(t.getReportPlanAmt());
            d.add(t.getOriginalPlanAmt());
            d.add(t.getPlanReferenceAmt());
            d.add(t.getLockAmt());
            d.add(t.getActAmt());
            d.add(t.getId());
        });
        if (!updateResult.isSuccess()) {
            return false;
        }

        // Without a sum report only the updates are saved; with one, its source entry data and the
        // new report data are saved as well.
        SumPlanReport sumPlanReport = sumPlanUpdateInfo.getSumPlanReport();
        if (Objects.nonNull(sumPlanReport)) {
            //保存汇总表分录数据
            FpmOperateResult<Void> saveResult = iDataSaveService.saveEntryDataThrow(new ArrayList<>(sumPlanUpdateInfo.getSaveSourceIdEntryDataSet()), sumPlanReport.getId());
            if (!saveResult.isSuccess()) {
                return false;
            }

            //保存的编制报表数据-保存到报表
            return saveReportData(sumPlanUpdateInfo, sumPlanReport);
        }
        return true;
    }

    /**
     * 保存报表数据-保存到报表
     *
     * @param sumPlanReport 汇总表
     * @return 保存成功true
     */
    private boolean saveReportData(SumPlanUpdateInfo sumPlanUpdateInfo, SumPlanReport sumPlanReport) {

        //保存的编制报表数据
        List<ReportData> saveReportDataList = sumPlanUpdateInfo.getSaveReportDataList();
        logger.info("开始保存编制数据:{}条", saveReportDataList.size());
        //开始构造保存的报表数据
        List<MainEntryReportData> mainEntryReportDataList = new ArrayList<>(saveReportDataList.size());
        List<DetailEntryReportData> detailEntryReportDataList = new ArrayList<>(saveReportDataList.size());
        // Each row yields a main entry and a detail entry that share the row's id; only the main
        // entry carries the sum report's system id.
        for (ReportData reportData : saveReportDataList) {
            MainEntryReportData mainEntryReportData = new MainEntryReportData(reportData);
            mainEntryReportData.setId(reportData.getId());
            mainEntryReportData.setSystemId(sumPlanReport.getSystemId());
            mainEntryReportDataList.add(mainEntryReportData);

            DetailEntryReportData detailEntryReportData = new DetailEntryReportData(reportData);
            detailEntryReportData.setId(reportData.getId());
            detailEntryReportDataList.add(detailEntryReportData);
        }
        //主分录保存编制数据
        FpmOperateResult<Void> saveResult = iDataSaveService.saveEntryDataThrow(mainEntryReportDataList, sumPlanReport.getId());
        if (!saveResult.isSuccess()) {
            return false;
        }
        //明细分录保存编制数据
        saveResult = iDataSaveService.saveEntryDataThrow(detailEntryReportDataList, sumPlanReport.getId());
        if (!saveResult.isSuccess()) {
            return false;
        }
        return true;
    }

}
