/*
 * Manages plan change records for fund plan reports. It opens a record for a set of reports and
 * marks those reports as changing. It loads a record together with its original report data, and
 * it validates and saves edited change data. On audit it writes the adjustments into the original
 * reports. It appends new rows, recalculates formulas, marks the reports changed, rolls the
 * results up into parent-org summary reports, saves everything in one batch and, after commit,
 * schedules an asynchronous real-amount update. Every method shares the repositories and domain
 * services that are created once per instance.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.dataproc.save.ReportDataSaveService;
import kd.tmc.fpm.business.domain.enums.AdjustType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.ReportPlanChangeStatus;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IPlanChangeService;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.domain.service.ISumPlanService;
import kd.tmc.fpm.business.domain.service.impl.PlanChangeService;
import kd.tmc.fpm.business.domain.service.impl.ReportService;
import kd.tmc.fpm.business.domain.service.impl.SumPlanService;
import kd.tmc.fpm.business.helper.FpmAsyncCalculateHelper;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IPlanChangeRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.repository.dto.ReportQDTO;
import kd.tmc.fpm.business.mvc.repository.dto.ReportUpdateDTO;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.PlanChangeRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.mvc.service.IPlanChangeBizService;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.bean.FpmContext;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Business service for plan change records; apart from the collaborators held in its fields it
 * keeps no state between calls.
 */
public class PlanChangeBizServiceImpl implements IPlanChangeBizService {

    private static Log logger = LogFactory.getLog(PlanChangeBizServiceImpl.class);

    private IPlanChangeRepository repository = new PlanChangeRepository();

    private IReportRepository reportRepository;
    private IDimensionRepository dimensionRepository;
    private IReportService reportService;
    /**
     * Domain service that converts between reports and change reports and prepares change data
     * before it is saved.
     */
    private IPlanChangeService service = new PlanChangeService();
    private ISumPlanBizService sumPlanBizService;
    private ISumPlanService sumPlanService;
    private ISumPlanRepository sumPlanRepository;
    private ReportDataSaveService reportDataSaveService;

    /**
     * Creates concrete repository and service instances directly, so each instance of this class
     * owns its own set of collaborators.
     */
    public PlanChangeBizServiceImpl() {
        this.reportRepository = new ReportRepository();
        this.reportService = new ReportService();
        this.dimensionRepository = new DimensionRepository();
        this.sumPlanBizService = new SumPlanBizServiceImpl();
        this.sumPlanService = new SumPlanService();
        this.sumPlanRepository = new SumPlanRepository();
        this.reportDataSaveService = new ReportDataSaveService();
    }

    @Override
    public FpmOperateResult<Long> create(Set<Long> reportIdS) {
        logger.info(String.format("创建调整单，reportIdS:【%s】", JSON.toJSONString(reportIdS)));
        PlanChangeRecord record = new PlanChangeRecord();
        ReportNeedPropDTO needPropDTO = new ReportNeedPropDTO();
        // Only the period type, period members, system id and company members are requested,
        // because these are the only report fields the header below reads.
        needPropDTO.setNeedReportPeriodType(true);
        needPropDTO.setNeedPeriodMember(true);
        needPropDTO.setNeedSystemId(true);
        needPropDTO.setNeedCompanyMember(true);
        List<Report> reports = reportRepository.loadSimpleReport(reportIdS, needPropDTO);
        // The record header is taken only from the main-table report; the other reports contribute
        // nothing but their ids.
        Optional<Report> first = reports.stream().filter(item -> item.getTemplate().isMainTable()).findFirst();
        if (!first.isPresent()) {
            return FpmOperateResult.error(ResManager.loadKDString("所调整报表中未找到主表。", "PlanChangeBizServiceImpl_0", "tmc-fpm-business", new Object[0]));
        }
        Report mainReport = first.get();
        record.setSystemId(mainReport.getSystemId());
        // Org, report type and period come from the first company member and the first period
        // member of the main report, so both lists must be non-empty.
        record.setReportOrg(mainReport.getCompanyMemberList().get(0).getId());
        record.setReportType(mainReport.getPeriodMemberList().get(0).getPeriodTypeId());
        record.setReportPeriod(mainReport.getPeriodMemberList().get(0).getId());
        // The ids are stored exactly as they were requested, not collected from the reports that
        // loaded.
        record.setOriginalReportIdList(new ArrayList<>(reportIdS));
        record.setAdjustType(AdjustType.AMOUNT_ADDITIONAL);
        record.setApplyDate(new Date());
        record.setMainReportId(mainReport.getId());
        record.setAmountUnit(mainReport.getTemplate().getAmountUnit());
        // If the save fails, this stays 0, but that path returns an error before the id is used.
        Long recordId = 0L;

        // The record save and the status update share one transaction, so a failure in either one
        // undoes both.
        try (TXHandle h = TX.required()) {
            try {
                recordId = repository.save(record);
                reportRepository.updateBaseInfo(reports.stream().map(report -> new ReportUpdateDTO(report.getId(), ReportPlanChangeStatus.CHANGING)).collect(Collectors.toList()));
            } catch (Exception e) {
                // Rollback is marked before the early return, so a record that was already saved
                // is discarded together with any status changes.
                h.markRollback();
                logger.error("创建调整单异常", e);
                return FpmOperateResult.error(e.getMessage());
            }
        }
        return FpmOperateResult.success(recordId);
    }

    @Override
    public PlanChangeRecord load(Long id) {
        PlanChangeRecord load = repository.load(id);
        populateReportDataList(Collections.singleton(load));
        return load;
    }

    @Override
    public PlanChangeRecord load(Long id, Long reportId, FundPlanSystem system, PlanChangeHeader changeHeader) {
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(PlanChangeBizServiceImpl.class.getSimpleName())) {
            span.addTag("Adjustment Doc Load - Load adjustment Doc report information");
            PlanChangeRecord changeRecord = repository.load(id, reportId);
            span.addTag("Adjustment Doc Load - loads the report information associated with the adjustment Doc");
            Report report = reportRepository.loadReport(reportId.longValue());
            // compareTo compares the Long values, so the match does not depend on whether two
            // boxed ids are the same object.
            PlanChangeReport changeReport = changeRecord.getChangeReportList().stream().filter(o -> o.getReportId().compareTo(reportId) == 0).findAny().get();
            span.addTag("Adjustment Doc Loading - Data Conversion to Adjustment Doc Record Data");
            service.transfer(report, changeReport, system, changeHeader);
            return changeRecord;
        }

    }

    @Override
    public void save(PlanChangeRecord changeData) {

        // Starts empty, so fillSubjectFlowMapIfEmpty always fills it whenever the main template
        // has a subjects dimension.
        Map<FlowType, Set<Long>> subjectFlowMap = new HashMap<>(8);


        List<PlanChangeReport> changeReportList = changeData.getChangeReportList();
        // A change report whose template is the main table is required; its template supplies the
        // system id used to load the fund system.
        PlanChangeReport changeReport = changeReportList.stream().filter(planChangeReport -> planChangeReport.getTemplate().isMainTable()).findFirst().get();
        FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem(changeReport.getTemplate().getSystemId());
        fillSubjectFlowMapIfEmpty(changeReport.getTemplate(), subjectFlowMap, fundPlanSystem);
        // Keyed by original report id. If two detail change reports carry the same report id,
        // toMap throws before anything is checked.
        Map<Long, PlanChangeReport> detailTempChangeReportMap = changeData.getChangeReportList().stream()
                .filter(planChangeReport -> planChangeReport.getTemplate().getTemplateType().isDetail())
                .collect(Collectors.toMap(planChangeReport -> planChangeReport.getReportId(), Function.identity()));
        if (MapUtils.isNotEmpty(detailTempChangeReportMap)) {
            // Each detail report is loaded in full so its data rules can be checked against the
            // edited rows before anything is saved.
            List<Report> detailTempReportList = reportRepository.loadReport(detailTempChangeReportMap.keySet());
            for (Report detailTempReport : detailTempReportList) {
                ReportHelper.checkDetailReportData(fundPlanSystem, detailTempReport, detailTempChangeReportMap.get(detailTempReport.getId()).getReportDataList());
            }
        }
        service.beforeSave(changeData, subjectFlowMap, fundPlanSystem);
        repository.save(changeData);
    }

    @Override
    public FpmOperateResult<Void> audit(Long id) {
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("PlanChangeBizServiceImpl_audit")) {
            /*
            实现流程：
            1、对调整金额进行修改反写，把调整单的金额写回到原报表里
            2、对实际单据的报表和调整单的报表进行数据合并，生成新的报表数据
            3、对报表进行公式重算处理
             */
            logger.info(String.format("计划调整审核，id:【%s】", id));
            span.addTag("changereport load changedata.");
            // The record is reloaded by id, so only change data that has already been saved takes
            // part in the audit.
            PlanChangeRecord changeData = repository.load(id);
            span.addTag("changereport load fundsystem data.");
            FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem(changeData.getSystemId());
            List<PlanChangeReport> changeReportList = changeData.getChangeReportList();
            span.addTag("changereport load report data.");
            Set<Long> reportIdS = changeReportList.stream().map(PlanChangeReport::getReportId).collect(Collectors.toSet());
            List<Report> reportList = reportRepository.loadReport(reportIdS);
            Report mainReport = reportList.stream().filter(item -> item.getTemplate().isMainTable()).findFirst().get();
            // Change rows that point at an existing data id (not null and not 0) adjust that
            // existing row; auxiliary rows are skipped. The map is keyed by the original data id,
            // so two rows naming the same id make toMap throw.
            Map<Long, ReportChangeData> changeDataMap = changeReportList.stream()
                    .map(PlanChangeReport::getReportDataList)
                    .flatMap(Collection::stream)
                    .map(item -> (ReportChangeData) item)
                    .filter(item -> item.getOriginalReportDataId() != null && !item.getOriginalReportDataId().equals(0L))
                    .filter(item -> !item.isAuxiliaryInfo())
                    .collect(Collectors.toMap(ReportChangeData::getOriginalReportDataId, Function.identity()));
            // Rows with no original data id (null or 0) are new rows, grouped by the report they
            // will be appended to.
            Map<Long, List<ReportChangeData>> changeDataNewMap = changeReportList.stream()
                    .map(PlanChangeReport::getReportDataList)
                    .flatMap(Collection::stream)
                    .map(item -> (ReportChangeData) item)
                    .filter(item -> item.getOriginalReportDataId() == null || item.getOriginalReportDataId().equals(0L))
                    .filter(item -> !item.isAuxiliaryInfo())
                    .collect(Collectors.groupingBy(ReportChangeData::getOriginalReportId));
            // Adjustments are applied to the loaded data before any new rows are appended and
            // before formulas are recalculated, so the recalculation sees the adjusted amounts.
            reverseAdjustAmt2OriginalReportData(reportList, changeDataMap);

            span.addTag("changereport audit step1.");
            for (Report report : reportList) {
                if (changeDataNewMap.containsKey(report.getId())) {
                    List<ReportChangeData> reportChangeDataList = changeDataNewMap.get(report.getId());
                    // 明细模板：计算新增数据的列号，并按页重排行号
                    if (report.getTemplate().getTemplateType() == TemplateType.DETAIL) {
                        // Maps a column-dimension value to the column number that new rows with
                        // that value should take.
                        Map<Object, Integer> dimValAndColMap = new HashMap<>(16);
                        List<TemplateDim> colDimList = report.getTemplate().getColDimList();
                        // If a column dimension is expanded, each of its members gets its own
                        // column, numbered from the dimension's sequence. Otherwise every new
                        // amount goes into the single plan-amount column.
                        Optional<TemplateDim> expandOpt = colDimList.stream().filter(TemplateDim::isExpand).findFirst();
                        Pair<TemplateDim, Map<Object, Integer>> colPair;
                        if (expandOpt.isPresent()) {
                            TemplateDim templateDim = expandOpt.get();
                            fillTemplateExpendDimColSequence(templateDim, report, dimValAndColMap);
                            colPair = Pair.of(templateDim, dimValAndColMap);
                        } else {
                            Optional<TemplateDim> planAmtOpt = colDimList.stream().filter(item -> item.getDetailDimType() == DetailDimType.PLAN_AMOUNT).findFirst();
                            if (!planAmtOpt.isPresent()) {
                                return FpmOperateResult.error(ResManager.loadKDString("明细表维度信息异常，不存在计划金额维度。", "PlanChangeBizServiceImpl_1", "tmc-fpm-business", new Object[0]));
                            }
                            TemplateDim planAmtDim = planAmtOpt.get();
                            int sequence = planAmtDim.getSequence();
                            // A single entry keyed by its own sequence, e.g. sequence 5 gives
                            // {5=5}; it is read back below as the only entry.
                            dimValAndColMap.put(sequence, sequence);
                            colPair = Pair.of(planAmtDim, dimValAndColMap);
                        }
                        // report Data 重排行
                        Pair<List<Long>, Map<String, Integer>> detailReportPageDimListAndDataMaxRowMapPair =
                                ReportHelper.getDetailReportPageDimListAndDataMaxRowMap(report, report.getTemplate(), fundPlanSystem);
                        List<Long> pageDimIdList = detailReportPageDimListAndDataMaxRowMapPair.getLeft();
                        Map<String, Integer> pageDataMaxRowMap = detailReportPageDimListAndDataMaxRowMapPair.getRight();
                        Map<String, Integer> pageRowOffsetMap = new HashMap<>(4);
                        // Caches the position of each page dimension inside a row's dimension
                        // list; with capacity 4 and load factor 1.0 it holds four entries before
                        // resizing.
                        Map<Long, Integer> pageDimIdIdxMap = new HashMap<>(4, 1.0F);
                        // Sorting by row hands out conflict offsets in the original row order
                        // within each page.
                        reportChangeDataList.sort(Comparator.comparingInt(ReportData::getRow));
                        for (ReportChangeData item : reportChangeDataList) {
                            // Moves the row past any existing row it would clash with on the same
                            // page.
                            rebuildDetailReportChangeDataRowIfAudit(item, pageDimIdList, pageDataMaxRowMap, pageRowOffsetMap,
                                    report.getQueryIndexInfo(fundPlanSystem), pageDimIdIdxMap);
                            // For the plan-amount column the map has exactly one entry, and its
                            // value is the column.
                            if (colPair.getLeft().getDetailDimType() == DetailDimType.PLAN_AMOUNT) {
                                Map<Object, Integer> right = colPair.getRight();
                                Map.Entry<Object, Integer> next = right.entrySet().iterator().next();
                                item.setCol(next.getValue());
                            } else {
                                // Otherwise the row's value for the expanded dimension selects its
                                // column from the map filled above.
                                Object dimVal = item.getDimValByDimType(colPair.getLeft().getDimType(), colPair.getLeft().getDetailDimType());
                                item.setCol(colPair.getRight().get(dimVal));
                            }
                            // A new row takes the adjusted amount as both its plan amount and its
                            // original amount, and is marked dirty so the batch update writes it.
                            item.setPlanAmt(item.getAdjustedPlanAmt());
                            item.setOriginalPlanAmt(item.getAdjustedPlanAmt());
                            item.setDirty(Boolean.TRUE);
                        }
                    }
                    // New rows are appended for every template type, but only detail templates get
                    // their rows and columns recomputed first.
                    report.getReportDataList().addAll(reportChangeDataList);
                }
            }
            span.addTag("changereport audit step2.");
            // Fixed-template sub-reports are recalculated first and the main report last; the
            // first failed calculation ends the audit with its result, before anything is saved.
            List<Report> subReportList = reportList.stream().filter(item -> !item.getTemplate().isMainTable())
                    .collect(Collectors.toList());
            for (Report subReport : subReportList) {
                if (subReport.getTemplate().getTemplateType() == TemplateType.FIXED) {
                    FpmOperateResult<Void> calcHandle = formulaCalcHandle(subReport, fundPlanSystem);
                    if (!calcHandle.isSuccess()) {
                        return calcHandle;
                    }
                }
            }
            span.addTag("changereport audit step3.");
            FpmOperateResult<Void> mainCalcHandleResult = formulaCalcHandle(mainReport, fundPlanSystem);
            if (!mainCalcHandleResult.isSuccess()) {
                return mainCalcHandleResult;
            }
            span.addTag("changereport audit step4.");
            for (Report report : reportList) {
                // Rebuilds each report's data, sets the effect flag on every row that lacks it,
                // and marks the report CHANGED.
                reportService.reBuildReportData(report, fundPlanSystem, true);
                report.getReportDataList().stream().filter(rd -> !rd.isEffectFlag()).forEach(rd -> rd.setEffectFlag(true));
                report.setChangeStatus(ReportPlanChangeStatus.CHANGED);
            }
            span.addTag("changereport audit step5.");
            // 按归集配置，将调整结果归集到上级组织的汇总报表
            OrgMember orgMember = reportList.get(0).getCompanyMemberList().get(0);
            PeriodMember periodMember = reportList.get(0).getPeriodMemberList().get(0);
            Long reportPeriodId = reportList.get(0).getReportPeriodType().getReportPeriodId();
            FpmOperateResult<List<Report>> sumResult = sumToParentOrgData(changeData.getSystemId(), reportPeriodId, orgMember, periodMember, reportList, fundPlanSystem);
            // Summary reports updated by the roll-up are saved in the same batch as the adjusted
            // reports.
            if (CollectionUtils.isNotEmpty(sumResult.getData())) {
                reportList.addAll(sumResult.getData());
            }
            reportDataSaveService.batchUpdateReport(reportList);
            // The ids are collected after the summary reports are added, so the asynchronous
            // update covers those reports as well.
            Set<Long> reportIds = reportList.stream().map(Report::getId).collect(Collectors.toSet());
            // The real-amount update is scheduled only once the current transaction commits, runs
            // in a new transaction, and is keyed by the record id.
            TX.addCommitListener(new CommitListener() {
                @Override
                public void onCommitted() {
                    try (TXHandle tx = TX.requiresNew()) {
                        Map<String, Object> param = new HashMap<>(4);
                        param.put("reportIds", reportIds);
                        param.put("system", fundPlanSystem);
                        FpmAsyncCalculateHelper.asyncCalculate(String.valueOf(id), "updateBeginEndSubjectRealAmount", param);
                    }
                }
            });
            return FpmOperateResult.success();
        }
    }

    /**
     * 审批进行对上归集
     */
    private FpmOperateResult<List<Report>> sumToParentOrgData(Long systemId, Long reportTypeId, DimMember orgMember, DimMember periodMember, List<Report> reportList, FundPlanSystem fundPlanSystem) {

        // When there is no summary config for this system and report type, there is nothing to
        // roll up and a success with no data is returned.
        SumPlanParamConfig sumPlanParamConfig = sumPlanRepository.loadSumConfigBySystem(systemId, reportTypeId);
        if (sumPlanParamConfig == null) {
            return FpmOperateResult.success();
        }
        Dimension orgDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.ORG);
        // Looks up the report org inside the system's org dimension so that all of its ancestors
        // can be walked.
        OrgMember reportOrg = orgDim.getDimMemberByDimId(OrgMember.class, orgMember.getId());
        List<DimMember> allParentOrgMemberList = reportOrg.getAllParentMember();
        List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
        // Maps an org member id to whether that org is a summary audit node; duplicate org ids in
        // the config make toMap throw.
        Map<Long, Boolean> configInfoMap = configInfoList.stream().collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, SumPlanParamConfigInfo::isSumAuditNode));
        Set<Long> reportIdS = reportList.stream().map(Report::getId).collect(Collectors.toSet());
        // The same ids are loaded again through the repository, giving a second report list next
        // to the adjusted in-memory one. sumPlanReportChangeSub receives the reloaded list and
        // sumPlanReportChangeSum receives the adjusted list.
        List<Report> orgReportList = reportRepository.loadReport(reportIdS);
        List<Report> needUpdateSumList = new ArrayList<>(16);
        for (DimMember dimMember : allParentOrgMemberList) {
            // Only ancestors configured as summary audit nodes have their summary reports updated.
            if (configInfoMap.get(dimMember.getId())) {
                // Summary-plan reports are found by the ancestor org and the period member of the
                // changed reports.
                ReportQDTO reportQDTO = new ReportQDTO();
                reportQDTO.setReportOrgId(dimMember.getId());
                reportQDTO.setReportPeriodId(periodMember.getId());
                reportQDTO.setReportPlanType(ReportPlanType.SUMPLAN);
                List<Report> sumPlanReportList = reportRepository.loadReport(reportQDTO);
                if (CollectionUtils.isNotEmpty(sumPlanReportList)) {
                    for (Report report : sumPlanReportList) {
                        sumPlanService.sumPlanReportChangeSub(orgReportList, (SumPlanReport) report);
                        sumPlanService.sumPlanReportChangeSum(reportList, (SumPlanReport) report);
                    }
                    // Every summary report that was updated is returned, so the caller can save it
                    // together with the rest.
                    needUpdateSumList.addAll(sumPlanReportList);
                }

            }

        }
        return FpmOperateResult.success(needUpdateSumList);
    }

    /**
     * Recalculates the report with the metric filter set to plan amount, placed in FpmContext just
     * before calculateReport runs. Returns success once calculation returns.
     */
    private FpmOperateResult<Void> formulaCalcHandle(Report report, FundPlanSystem fundPlanSystem) {
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("formulaCalcHandle_method")) {
            span.addTag("formulaCalcHandle_method_step1");
            FpmContext.get().put("dimMetric", EnumSet.of(TemplateMetricType.PLANAMT));
            reportService.calculateReport(report, fundPlanSystem);
        }
        return FpmOperateResult.success();
    }

    /**
     * 填充报表数据
     */
    private void populateReportDataList(Collection<PlanChangeRecord> records) {
        // The original report ids of all records are loaded in a single query and indexed by id.
        Set<Long> reportIds = records.stream().flatMap(record -> record.getOriginalReportIdList().stream()).collect(Collectors.toSet());
        List<Report> reports = reportRepository.loadReport(reportIds);
        Map<Long, Report> reportMap = reports.stream().collect(Collectors.toMap(Report::getId, Function.identity()));
        for (PlanChangeRecord record : records) {
            List<PlanChangeReport> changeReportList = record.getChangeReportList();
            for (PlanChangeReport planChangeReport : changeReportList) {
                // Each change report is built from the data of its original report, looked up by
                // report id; an id that loaded no report yields null here.
                service.changeDataBuildByRD(planChangeReport, reportMap.get(planChangeReport.getReportId()));
            }
        }
    }


    /**
     * Fills the map only when it is non-null and empty and the template has a subjects dimension.
     * The members come from the system's whole subjects dimension, not from the template's member
     * scope.
     */
    private void fillSubjectFlowMapIfEmpty(ReportTemplate template,
                                           Map<FlowType, Set<Long>> subjectFlowMap,
                                           FundPlanSystem fundPlanSystem) {
        if (Objects.isNull(subjectFlowMap)) {
            return;
        }

        if (!subjectFlowMap.isEmpty()) {
            return;
        }
        if (Objects.isNull(template)) {
            return;
        }
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
        if (CollectionUtils.isEmpty(allTemplateDim)) {
            return;
        }
        Optional<TemplateDim> first = allTemplateDim.stream().filter(templateDim -> templateDim.getDimType() == DimensionType.SUBJECTS).findFirst();
        if (!first.isPresent()) {
            return;
        }
        // Starts from the dimension's top-level member list; fillSubjectFlowMap descends into the
        // children.
        List<DimMember> allDimMemberList = fundPlanSystem.getMainDimensionByDimType(DimensionType.SUBJECTS).getMemberList();
        fillSubjectFlowMap(subjectFlowMap, allDimMemberList);
    }

    /**
     * Walks the member tree depth-first and adds each member id under its flow type; every member
     * must be an AccountMember, or the cast throws.
     */
    private void fillSubjectFlowMap(Map<FlowType, Set<Long>> subjectFlowMap,
                                    List<DimMember> allDimMemberList) {
        if (CollectionUtils.isEmpty(allDimMemberList)) {
            return;
        }
        for (DimMember dimMember : allDimMemberList) {
            AccountMember accountMember = (AccountMember) dimMember;
            // The set for a flow type is created the first time that flow type is seen.
            Set<Long> subjectIds = subjectFlowMap.computeIfAbsent(accountMember.getFlowType(),
                    key -> new HashSet<>(16));
            subjectIds.add(accountMember.getId());
            fillSubjectFlowMap(subjectFlowMap, accountMember.getChildren());
        }
    }


    /**
     * 通过模板维度, 以及报表数据的维度范围, 填充列数据
     */
    private void fillTemplateExpendDimColSequence(TemplateDim templateDim,
                                                  Report report,
                                                  Map<Object, Integer> dimValAndColMap) {

        // Columns are numbered consecutively, starting from the dimension's sequence.
        int sequence = templateDim.getSequence();

        // A non-period dimension gets one column per member in scope, e.g. sequence 3 with two
        // members in scope maps them to 3 and 4.
        if (templateDim.getDimType() != DimensionType.PERIOD) {
            List<Long> memberScope = templateDim.getMemberScope();
            for (Long memberId : memberScope) {
                dimValAndColMap.put(memberId, sequence++);
            }
            return;
        }

        // 成员: 当前期间
        List<PeriodMember> currPeriodMemberList = report.getCurrentReportPeriodDetailIfHasDetail();
        // Current-period members take the first columns.
        for (PeriodMember periodMember : currPeriodMemberList) {
            dimValAndColMap.put(periodMember.getId(), sequence++);
        }

        // 成员: 滚动期间
        boolean isRollContainsDetail = report.isRollContainsDetail();
        // Roll periods are all period members after the first; with only one member there are
        // none.
        List<PeriodMember> rollPeriodMemberList = report.getPeriodMemberList().size() == 1 ? new ArrayList<>(0) :
                report.getPeriodMemberList().subList(1, report.getPeriodMemberList().size());

        boolean skip = false;
        // With sub-sums included, one column is left unassigned before each group of roll detail
        // members, or once before the first plain roll period.
        boolean includeSubSum = templateDim.isIncludeSubSum();
        for (PeriodMember periodMember : rollPeriodMemberList) {

            if (isRollContainsDetail) {
                List<PeriodMember> detailPeriodMemberList = periodMember.getAllChildMember()
                        .stream().map(PeriodMember.class::cast).collect(Collectors.toList());

                // Example: at sequence 6 with sub-sums and two child periods, the children get 7
                // and 8, and column 6 is left unassigned.
                sequence = includeSubSum ? sequence + 1 : sequence;
                for (PeriodMember detailPeriodMember : detailPeriodMemberList) {
                    dimValAndColMap.put(detailPeriodMember.getId(), sequence++);
                }
                continue;
            }

            // skip makes sure the extra column is taken only before the first plain roll period,
            // so later roll periods follow on directly.
            sequence = includeSubSum && !skip ? sequence + 1 : sequence;
            skip = true;
            dimValAndColMap.put(periodMember.getId(), sequence++);
        }

    }

    /**
     * 通过判断页行冲突对明细表行号进行重新计算
     */
    private void rebuildDetailReportChangeDataRowIfAudit(ReportChangeData reportChangeData,
                                                         List<Long> pageDimIdList,
                                                         Map<String, Integer> pageDataMaxRowMap,
                                                         Map<String, Integer> pageRowOffsetMap,
                                                         QueryIndexInfo<Object, ReportData> originReportQueryIndexInfo,
                                                         Map<Long, Integer> pageDimIdIdxMap) {

        // NOTE::key -> dimVal#dimVal#dimVal
        int row = reportChangeData.getRow() - 1;
        reportChangeData.setRow(row);

        List<Object> pageDimValList = new ArrayList<>(pageDimIdList.size());
        for (Long pageDimId : pageDimIdList) {
            // The position of each page dimension is found once, from the first row seen, and then
            // cached for later rows. getAsInt throws if a row lacks that dimension.
            Integer pageDimValIdx = pageDimIdIdxMap.computeIfAbsent(pageDimId, val -> {
                OptionalInt pageDimIdIdxOpt = IntStream.range(0, reportChangeData.getDimList().size())
                        .filter(i -> {
                            Long dimId = reportChangeData.getDimList().get(i).getDimensionId();
                            return Objects.equals(dimId, pageDimId);
                        }).findAny();
                return pageDimIdIdxOpt.getAsInt();
            });
            pageDimValList.add(reportChangeData.getDimValList().get(pageDimValIdx));
        }


        // The page key joins the page dimension values with '#', e.g. values 10 and 20 give
        // "10#20".
        String pageDimValStrKey = pageDimValList.stream().map(String::valueOf).collect(Collectors.joining("#"));

        // A positive offset means this page already had a conflict, so the row is moved on without
        // checking the index again.
        int rowOffset = pageRowOffsetMap.getOrDefault(pageDimValStrKey, 0);
        boolean existRowConflict = rowOffset > 0;
        if (!existRowConflict) {
            DimensionInfoBean pageDimensionInfoBean = DimensionInfoBean.of(pageDimIdList, pageDimValList);
            // Otherwise the row conflicts when any existing row on the same page has the same row
            // number.
            existRowConflict = originReportQueryIndexInfo.findList(pageDimensionInfoBean)
                    .stream().anyMatch(oldData -> oldData.getRow() == row);
        }

        if (existRowConflict) {
            // Conflicting rows are placed after the page's highest existing row: with a maximum
            // row of 12, the first conflict gets 13 and the next gets 14.
            int currPageOldDataMaxRow = pageDataMaxRowMap.getOrDefault(pageDimValStrKey, 0);
            rowOffset = rowOffset + 1;
            pageRowOffsetMap.put(pageDimValStrKey, rowOffset);
            reportChangeData.setRow(currPageOldDataMaxRow + rowOffset);
        }
    }

    /**
     * 审核成功需要将调整单的调整金额反写至原始报表数据中
     */
    private void reverseAdjustAmt2OriginalReportData(List<Report> reportList,
                                                     Map<Long, ReportChangeData> changeDataMap) {

        // Only data rows whose id appears in the adjustment map are changed.
        Set<Long> adjustedReportDataIdSet = changeDataMap.keySet();

        reportList.stream().map(Report::getReportDataList).flatMap(Collection::stream)
                .filter(item -> adjustedReportDataIdSet.contains(item.getId()))
                .forEach(reportData -> {
                    ReportChangeData planChangeData = changeDataMap.get(reportData.getId());
                    // The current adjustment is added to the existing plan amount, e.g. 100 plus
                    // -30 gives 70; the dirty flag makes the batch update write the row.
                    reportData.setPlanAmt(reportData.getPlanAmt().add(planChangeData.getCurrentAdjustAmt()));
                    reportData.setDirty(Boolean.TRUE);
                });
    }
}
