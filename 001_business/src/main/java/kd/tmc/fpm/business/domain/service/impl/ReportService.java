/*
 * Builds plan and summary reports from templates, checks them, moves sub-report data into main
 * reports and runs formula calculation over a report's data. Rows are matched by a
 * DimensionInfoBean key made only from the template's data dimensions (isDataDim). groupSubData,
 * indexByDims and createParentData carry that matching for sumToParent, sumSubData and subSubData.
 * Methods that add rows to, or reorder, an existing report either clear its index tree or rebuild
 * it, so the next tree lookup sees the new list. Calculation goes to a ReportCalculateService
 * built per call with summary, custom-formula and subject-period strategies. reBuildReportData
 * rolls detail periods up before rebuilding the tree.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportDataType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.ReportPlanChangeStatus;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportGenerateInfo;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.domain.service.provider.ReportDataVersionParam;
import kd.tmc.fpm.business.domain.service.provider.ReportDataVersionProvider;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.service.calculate.ReportCalculateService;
import kd.tmc.fpm.business.mvc.service.calculate.ReportCalculateServiceFactory;
import kd.tmc.fpm.business.mvc.service.calculate.strategy.CustomFormulaGenerateStrategy;
import kd.tmc.fpm.business.mvc.service.calculate.strategy.SubjectPeriodFormulaGenerateStrategy;
import kd.tmc.fpm.business.mvc.service.calculate.strategy.SummaryFormulaGenerateStrategy;
import kd.tmc.fpm.business.service.dimension.ICustomDimSeqService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * 报表领域服务：生成报表、校验报表、主子表数据汇总、公式计算、数据重建
 */
public class ReportService implements IReportService {

    private static final Log logger = LogFactory.getLog(ReportService.class);

    /**
     * Used only by queryParentData, to read a main report's stored rows from the database.
     */
    private final IReportDataQueryService reportDataQueryService = new ReportDataQueryService();

    /**
     * 按模板为每个编报组织、编报期间生成报表：汇总用途的模板生成汇总编制表，其余生成计划编制表
     */
    @Override
    public FpmOperateResult<List<Report>> generateReport(FundPlanSystem system, List<ReportGenerateInfo> infoList) {
        // The capacity allows two reports per info entry. An empty or null info list returns this
        // empty list as success.
        List<Report> reportList = new ArrayList<>(EmptyUtil.isEmpty(infoList) ? 0 : infoList.size() * 2);
        if (EmptyUtil.isEmpty(infoList)) {
            return FpmOperateResult.success(reportList);
        }
        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        for (ReportGenerateInfo info : infoList) {
            // Entries without templates are skipped and produce no report.
            if (EmptyUtil.isEmpty(info.getTemplateList())) {
                continue;
            }
            OrgMember orgMember = orgDim.getDimMemberById(info.getReportOrgId(), OrgMember.class);
            PeriodMember periodMember = periodDim.getDimMemberById(info.getPeriodMemberId(), PeriodMember.class);
            ReportPeriodType reportPeriodType = system.getPeriodTypeByPeriodTypeId(info.getReportPeriodId());
            // If the system does not know the organization, period or report type, the whole entry
            // is skipped with a log line rather than failing. The result can therefore hold fewer
            // reports than requested.
            if (orgMember == null || periodMember == null || reportPeriodType == null) {
                logger.info("生成报表跳过：组织{}、期间{}、编报类型{}在体系中不存在", info.getReportOrgId(), info.getPeriodMemberId(), info.getReportPeriodId());
                continue;
            }
            // Each non-null template of the entry yields its own report for the same organization
            // and period.
            for (ReportTemplate template : info.getTemplateList()) {
                if (template == null) {
                    continue;
                }
                Report report = buildReport(system, template, reportPeriodType, orgMember, periodMember, periodDim);
                report.setStartDate(info.getStartDate());
                report.setCloseDate(info.getCloseDate());
                report.setExchangeRateTableId(info.getExchangeRateTableId());
                report.setExchangeRateDate(info.getExchangeRateDate());
                // 子表记录其主表模板
                if (!Objects.equals(info.getParentTemplateId(), template.getCopyId())) {
                    // The parent template id is set only when the template is not the entry's
                    // parent template itself. Example: parent id 10 with copyId 10 marks the main
                    // report, which gets no parent; copyId 11 gets parent template id 10.
                    report.setParentTemplateId(info.getParentTemplateId());
                }
                reportList.add(report);
            }
        }
        return FpmOperateResult.success(reportList);
    }

    /**
     * Delegates to the four-argument form with a null organization view id.
     */
    @Override
    public FpmOperateResult<Report> generateTemplatePreviewReport(FundPlanSystem system, ReportTemplate template, Long orgId) {
        return generateTemplatePreviewReport(system, template, orgId, null);
    }

    /**
     * 预览报表：编报期间取模板第一个编报类型中包含当天的期间（没有时取最近的期间）
     */
    @Override
    public FpmOperateResult<Report> generateTemplatePreviewReport(FundPlanSystem system, ReportTemplate template, Long orgId, Long orgViewId) {
        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        OrgMember orgMember = orgDim.getDimMemberById(orgId, OrgMember.class);
        if (orgMember == null) {
            return FpmOperateResult.error(ResManager.loadKDString("预览组织不在体系的组织成员中。", "ReportService_0", "tmc-fpm-business"));
        }
        // A template without report types has no period type to preview with, so the preview fails
        // here.
        if (EmptyUtil.isEmpty(template.getReportTypeList())) {
            return FpmOperateResult.error(ResManager.loadKDString("模板未设置编报类型，无法预览。", "ReportService_1", "tmc-fpm-business"));
        }
        ReportPeriodType reportPeriodType = null;
        // The first of the template's report types that exists in the system is used; later ones
        // are ignored.
        for (TemplateReportType templateReportType : template.getReportTypeList()) {
            reportPeriodType = system.getPeriodTypeByPeriodTypeId(templateReportType.getReportTypeId());
            if (reportPeriodType != null) {
                break;
            }
        }
        if (reportPeriodType == null) {
            return FpmOperateResult.error(ResManager.loadKDString("模板的编报类型不在体系中，无法预览。", "ReportService_2", "tmc-fpm-business"));
        }
        // Periods of that report type come sorted by start date and all have a start date, which
        // the nearest-period fallback below relies on.
        List<PeriodMember> typePeriodList = getPeriodsOfType(periodDim, reportPeriodType.getReportPeriodId());
        if (typePeriodList.isEmpty()) {
            return FpmOperateResult.error(ResManager.loadKDString("编报类型下没有期间成员，无法预览。", "ReportService_3", "tmc-fpm-business"));
        }
        // The preview period is the first one whose start and end both bound today, ends included.
        // Otherwise the period whose start is closest to now in milliseconds is taken. Example: a
        // period that started 10 days ago beats one starting in 20 days. The list is non-empty
        // here, so get() has a value.
        Date now = new Date();
        PeriodMember periodMember = typePeriodList.stream()
                .filter(p -> p.getStartDate() != null && p.getEndDate() != null
                        && p.getStartDate().compareTo(now) <= 0 && p.getEndDate().compareTo(now) >= 0)
                .findFirst()
                .orElseGet(() -> typePeriodList.stream()
                        .min(Comparator.comparing(p -> Math.abs(p.getStartDate().getTime() - now.getTime())))
                        .get());
        // 预览用模板副本，组织、期间维度的范围为预览组织、编报期间
        ReportTemplate previewTemplate = FpmSerializeUtil.deepCopy(template, ReportTemplate.class);
        // The report is built on the deep copy, so the scope changes below leave the caller's
        // template as it was.
        Report report = buildReport(system, previewTemplate, reportPeriodType, orgMember, periodMember, periodDim);
        // These ids cover the current period and any rolling periods that buildReport added.
        List<Long> periodIds = report.getPeriodMemberList().stream().map(DimMember::getId).collect(Collectors.toList());
        // Organization dimensions are limited to the preview organization and period dimensions to
        // the report's periods. Other dimensions keep the template's scope.
        for (TemplateDim templateDim : previewTemplate.getAllTemplateDim()) {
            if (templateDim.getDimType() == DimensionType.ORG) {
                templateDim.setMemberScope(new ArrayList<>(Collections.singletonList(orgId)));
            } else if (templateDim.getDimType() == DimensionType.PERIOD) {
                templateDim.setMemberScope(new ArrayList<>(periodIds));
            }
        }
        // The preview report is marked initialized and dated by the chosen period's start and end.
        report.setInitFlag(true);
        report.setStartDate(periodMember.getStartDate());
        report.setCloseDate(periodMember.getEndDate());
        return FpmOperateResult.success(report);
    }

    /**
     * 检查报表是否允许进行操作：反审核、撤销、删除时不能存在执行数据；其余检查报表数据
     */
    @Override
    public FpmOperateResult checkReport(Report report, FundPlanSystem system, String dimIds) {
        if (report == null) {
            return FpmOperateResult.error(ResManager.loadKDString("报表不存在。", "ReportService_4", "tmc-fpm-business"));
        }
        // The dimIds argument is compared with the operation keys "unaudit", "unsubmit" and
        // "delete". For these keys only execution data is checked; any other value runs the full
        // data check.
        if ("unaudit".equals(dimIds) || "unsubmit".equals(dimIds) || "delete".equals(dimIds)) {
            // A null data list counts as empty. One row with a non-zero actual, lock, held actual
            // or held lock amount is enough to block the operation.
            Optional<ReportData> executed = Optional.ofNullable(report.getReportDataList()).orElse(Collections.emptyList()).stream()
                    .filter(rd -> rd.getActAmt().signum() != 0 || rd.getLockAmt().signum() != 0
                            || rd.getHoldActAmt().signum() != 0 || rd.getHoldLockAmt().signum() != 0)
                    .findFirst();
            if (executed.isPresent()) {
                return FpmOperateResult.error(String.format(ResManager.loadKDString("【%1$s】已存在执行数据（实际或锁定金额），不能进行当前操作。",
                        "ReportService_5", "tmc-fpm-business"), report.getName()));
            }
            return FpmOperateResult.success();
        }
        // A KDBizException from the data check becomes an error result carrying its message. Other
        // exceptions are not caught here.
        try {
            ReportHelper.checkReportData(report, system);
        } catch (KDBizException e) {
            return FpmOperateResult.error(e.getMessage());
        }
        return FpmOperateResult.success();
    }

    /**
     * 子表数据按主表维度加到主表
     */
    @Override
    public FpmOperateResult sumSubData(ReportDataSource target, ReportDataSource source, FundPlanSystem system) {
        // Uses the same grouping as subSubData, with amounts added to the main report.
        return addSubData(target, source, system, false);
    }

    /**
     * 子表数据按主表维度从主表减去
     */
    @Override
    public FpmOperateResult subSubData(ReportDataSource target, ReportDataSource source, FundPlanSystem system) {
        // When subtracting, main-report rows that are missing for a group are not created; see
        // addSubData.
        return addSubData(target, source, system, true);
    }

    /**
     * With no changed rows, the whole report is calculated and only rows whose amounts changed are
     * returned. Otherwise only the nodes hit by the changed rows are recalculated.
     */
    @Override
    @Deprecated
    public FpmOperateResult<List<ReportData>> calcFormulaData(ReportDataSource sumData, FundPlanSystem system, List<ReportData> reportForms) {
        Report report = (Report) sumData;
        if (EmptyUtil.isEmpty(reportForms)) {
            return FpmOperateResult.success(calculateReportWithReturn(report, system));
        }
        // Called to build the index tree before rows are mapped to tree nodes; the returned tree
        // is not needed here.
        report.getIndexTree(system);
        // Changed rows that map to no tree node are dropped.
        List<TreeNode> changeNodes = report.getTreeNodeList(reportForms).stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        // The formula manager returns the nodes affected by the change; null is treated as none.
        List<TreeNode> effectNodes = report.getFormulaManager(system).updateData(changeNodes);
        List<ReportData> result = new ArrayList<>(effectNodes == null ? 0 : effectNodes.size());
        if (effectNodes != null) {
            // Every row of every affected node is marked dirty and returned, whether or not its
            // amount changed.
            for (TreeNode node : effectNodes) {
                if (node != null && node.getDataList() != null) {
                    node.getDataList().stream().map(ReportData.class::cast).forEach(rd -> {
                        rd.setDirty(true);
                        result.add(rd);
                    });
                }
            }
        }
        return FpmOperateResult.success(result);
    }

    @Override
    @Deprecated
    public FpmOperateResult<List<ReportData>> calcFormulaData(ReportDataSource target, FundPlanSystem system) {
        // Recalculates the whole report and returns only the rows whose amounts changed.
        return FpmOperateResult.success(calculateReportWithReturn((Report) target, system));
    }

    /**
     * 汇总表数据按自定义维度成员的次序排列
     */
    @Override
    public void compareSortCustomMember(Report sumSource, FundPlanSystem system) {
        // A null report or an empty data list has nothing to sort. Without sequence settings for
        // the system, the order is also left as it is.
        if (sumSource == null || EmptyUtil.isEmpty(sumSource.getReportDataList())) {
            return;
        }
        ICustomDimSeqService customDimSeqService = FpmServiceFactory.getBizService(ICustomDimSeqService.class);
        Map<Long, Integer> customDimSeqMap = customDimSeqService.loadCustomDimSeqMap(system.getId());
        if (EmptyUtil.isEmpty(customDimSeqMap)) {
            return;
        }
        // Rows without a custom member, or whose member has no sequence, get Integer.MAX_VALUE and
        // so sort last. Example: sequences {A: 2, B: 1} give B rows, then A rows, then the rest.
        Function<ReportData, Integer> seqFunction = rd -> {
            Object customMemberId = rd.getDimValByDimType(DimensionType.CUSTOM);
            return customMemberId == null ? Integer.MAX_VALUE : customDimSeqMap.getOrDefault(customMemberId, Integer.MAX_VALUE);
        };
        // List.sort is stable, so rows with the same sequence keep their earlier relative order.
        sumSource.getReportDataList().sort(Comparator.comparing(seqFunction));
        // The index tree is cleared because it was built over the old row order.
        sumSource.clearIndexTree();
    }

    /**
     * 子表数据上汇到主表：按主表维度分组，主表对应数据的计划相关金额等于子表该组数据之和；
     * 主表数据未加载时从库中取受影响的主表数据
     */
    @Override
    public void sumToParent(ReportDataSource sumSource, ReportDataSource target, FundPlanSystem system) {
        Report parentReport = (Report) sumSource;
        Report subReport = (Report) target;
        // Keys use only the parent template's data dimensions, so sub rows that differ only in
        // dimensions the parent lacks are summed together.
        Set<Long> parentDimIds = getSumDimIds(parentReport.getTemplate());
        Set<Long> detailInputSubjectIds = getDetailInputSubjectIds(parentReport.getTemplate());
        // Groups hold only non-auxiliary sub rows with a value for every parent dimension. When
        // the parent defines detail-input subjects, groups are also limited to those subjects.
        Map<DimensionInfoBean, List<ReportData>> subDataMap = groupSubData(subReport, parentDimIds, detailInputSubjectIds);
        // With nothing to sum, the parent report is left untouched, including a null data list.
        if (subDataMap.isEmpty()) {
            return;
        }
        if (parentReport.getReportDataList() == null) {
            parentReport.setReportDataList(new ArrayList<>(subDataMap.size()));
        }
        // Only in-memory, non-auxiliary parent rows are indexed, and the first row per key wins.
        Map<DimensionInfoBean, ReportData> parentDataMap = indexByDims(parentReport.getReportDataList(), parentDimIds);
        // When no such row is in memory, the parent's stored main-table rows are loaded, appended
        // to its list and indexed instead. Existing rows are then updated rather than duplicated.
        if (parentDataMap.isEmpty()) {
            List<ReportData> dbDataList = queryParentData(parentReport);
            parentReport.getReportDataList().addAll(dbDataList);
            parentDataMap = indexByDims(dbDataList, parentDimIds);
        }
        // A group without a parent row gets a new zeroed parent row, which is appended and
        // indexed.
        for (Map.Entry<DimensionInfoBean, List<ReportData>> entry : subDataMap.entrySet()) {
            ReportData parentData = parentDataMap.get(entry.getKey());
            if (parentData == null) {
                parentData = createParentData(parentReport, entry.getValue().get(0), parentDimIds);
                parentReport.getReportDataList().add(parentData);
                parentDataMap.put(entry.getKey(), parentData);
            }
            List<ReportData> subDataList = entry.getValue();
            // The four plan amounts are overwritten with the group sums rather than added to.
            // Example: sub rows with plan amounts 100 and 50 set the parent plan amount to 150,
            // whatever it held before. Other amounts on the parent row are not touched.
            parentData.setPlanAmt(sum(subDataList, ReportData::getPlanAmt));
            parentData.setOriginalPlanAmt(sum(subDataList, ReportData::getOriginalPlanAmt));
            parentData.setReportPlanAmt(sum(subDataList, ReportData::getReportPlanAmt));
            parentData.setPlanReferenceAmt(sum(subDataList, ReportData::getPlanReferenceAmt));
            parentData.setDirty(true);
        }
        // Rows were added or changed, so the cached index tree is dropped.
        parentReport.clearIndexTree();
    }

    @Override
    @Deprecated
    public void reBuildReportData(Report dataSource) {
        // Loads the system from a new DimensionRepository on every call, then does a partial
        // rebuild.
        FundPlanSystem system = new DimensionRepository().loadSystem(dataSource.getSystemId());
        reBuildReportData(dataSource, system);
    }

    @Override
    public void reBuildReportData(Report dataSource, FundPlanSystem system) {
        // Partial rebuild: only the current report period is rolled up.
        reBuildReportData(dataSource, system, false);
    }

    /**
     * 重建报表数据：明细期间的数据汇总到所属期间，再重建索引树。
     * isFullRebuild 为 true 时汇总全部编报期间（含右侧的滚动期间），否则只汇总当前编制期间
     */
    @Override
    public void reBuildReportData(Report dataSource, FundPlanSystem system, boolean isFullRebuild) {
        // Without a report or template there is nothing to rebuild, and no tree is built.
        if (dataSource == null || dataSource.getTemplate() == null) {
            return;
        }
        // Period roll-up runs only when all of these hold: the template is not a detail template,
        // the report period type defines a detail period type, and the report has periods.
        // Otherwise only the tree is rebuilt.
        if (dataSource.getTemplate().getTemplateType() != TemplateType.DETAIL
                && dataSource.getReportPeriodType() != null
                && dataSource.getReportPeriodType().getDetailPeriodType() != null
                && EmptyUtil.isNoEmpty(dataSource.getPeriodMemberList())) {
            // The full rebuild works on a copy of the report's period list; the partial one works
            // on the current report period alone.
            List<PeriodMember> parentPeriodList = isFullRebuild
                    ? new ArrayList<>(dataSource.getPeriodMemberList())
                    : Collections.singletonList(dataSource.getCurrentReportPeriod());
            dataSource.sumToParentPeriodByScope(parentPeriodList, system, false);
        }
        // The tree is rebuilt after the roll-up so it reflects the summed data.
        dataSource.rebuildTree(system);
    }

    /**
     * 按汇总、自定义公式、期初期末科目的公式计算报表
     */
    @Override
    public void calculateReport(Report dataSource, FundPlanSystem system) {
        // Reports with a detail template, without a template or without data are not calculated.
        if (dataSource == null || dataSource.getTemplate() == null
                || dataSource.getTemplate().getTemplateType() == TemplateType.DETAIL
                || EmptyUtil.isEmpty(dataSource.getReportDataList())) {
            return;
        }
        // A new calculation service is built for each call, with its strategies in a fixed order.
        getCalculateService(system).calculateReport(dataSource);
    }

    /**
     * 公式计算报表，返回计算后金额有变化的数据
     */
    @Override
    public List<ReportData> calculateReportWithReturn(Report dataSource, FundPlanSystem system) {
        // Null or empty reports return an empty list and are not calculated.
        if (dataSource == null || EmptyUtil.isEmpty(dataSource.getReportDataList())) {
            return new ArrayList<>(0);
        }
        // Takes a snapshot of six amounts for every row before calculation, in list order.
        Map<ReportData, BigDecimal[]> beforeMap = new LinkedHashMap<>(dataSource.getReportDataList().size());
        for (ReportData reportData : dataSource.getReportDataList()) {
            beforeMap.put(reportData, amountsOf(reportData));
        }
        // calculateReport may return without calculating, for example for a detail template. In
        // that case no row is reported as changed.
        calculateReport(dataSource, system);
        List<ReportData> changedList = new ArrayList<>(16);
        // Only rows present before calculation are compared. Rows the calculation appends are not
        // in the snapshot and are not returned.
        for (Map.Entry<ReportData, BigDecimal[]> entry : beforeMap.entrySet()) {
            BigDecimal[] after = amountsOf(entry.getKey());
            BigDecimal[] before = entry.getValue();
            for (int i = 0; i < after.length; i++) {
                // compareTo ignores scale, so 1.0 and 1.00 count as equal. A row is marked dirty
                // and added once, at its first differing amount.
                if (after[i].compareTo(before[i]) != 0) {
                    entry.getKey().setDirty(true);
                    changedList.add(entry.getKey());
                    break;
                }
            }
        }
        return changedList;
    }

    /**
     * 为报表中尚无数据的维度组合（模板维度成员交叉出的格子）生成金额为0的数据，明细表不生成
     */
    @Override
    public void genEmptyReportData(Report report, FundPlanSystem system) {
        // Detail templates and reports without a template get no empty rows.
        ReportTemplate template = report.getTemplate();
        if (template == null || template.getTemplateType() == TemplateType.DETAIL) {
            return;
        }
        // Maps dimension id to template dimension; if a dimension appears twice, the first one is
        // kept.
        Map<Long, TemplateDim> templateDimMap = template.getAllTemplateDim().stream()
                .collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity(), (a, b) -> a));
        // These are the periods the report covers; leaves on any other period get no row.
        Set<Long> allowPeriodIds = report.getAllPeriodMemberIds();
        // Keys of existing non-auxiliary rows, built from data dimensions only, so that no row is
        // created twice.
        Set<DimensionInfoBean> existBeans = report.getReportDataList().stream()
                .filter(rd -> !rd.isAuxiliaryInfo())
                .map(rd -> DimensionInfoHelper.getDimensionInfoBeanByFilter(rd, this::isDataDim))
                .collect(Collectors.toSet());

        // Each leaf of the index tree is one combination of template dimension members.
        DimensionIndexTree indexTree = report.getIndexTree(system);
        List<DimensionInfoBean> newBeans = new ArrayList<>(16);
        Set<DimensionInfoBean> newBeanSet = new LinkedHashSet<>(16);
        // Virtual leaves and leaves that already hold data are skipped.
        for (TreeNode leaf : indexTree.getLeafList()) {
            if (leaf.isVirtual() || EmptyUtil.isNoEmpty(leaf.getDataList())) {
                continue;
            }
            DimensionInfoBean leafBean = leaf.getDimInfoBean();
            DimensionInfoBean dataBean = new DimensionInfoBean();
            boolean valid = true;
            // Builds the row key from the leaf's dimensions in order. A dimension missing from the
            // template skips the whole leaf. Non-data dimensions are left out of the key. A period
            // outside the report also skips the leaf.
            for (int i = 0; i < leafBean.getDimensionIdList().size(); i++) {
                TemplateDim templateDim = templateDimMap.get(leafBean.getDimensionIdList().get(i));
                if (templateDim == null) {
                    valid = false;
                    break;
                }
                if (!isDataDim(templateDim)) {
                    continue;
                }
                Object memberId = leafBean.getMemberIdList().get(i);
                if (templateDim.getDimType() == DimensionType.PERIOD && !allowPeriodIds.contains(memberId)) {
                    // 参考期间等不属于本报表的期间不生成数据
                    valid = false;
                    break;
                }
                dataBean.addDimensionInfo(templateDim.getDimensionId(), memberId);
            }
            // A leaf is dropped when it is invalid, when its key is empty, when a row already
            // exists for it, or when another leaf already produced the same key. Example: two
            // leaves that differ only in a metric dimension give one key and so one row.
            if (!valid || dataBean.getDimensionIdList().isEmpty() || existBeans.contains(dataBean) || !newBeanSet.add(dataBean)) {
                continue;
            }
            newBeans.add(dataBean);
        }
        if (newBeans.isEmpty()) {
            return;
        }
        // Row versions are looked up by period id; a period missing from the map gets version 1.
        Map<Long, Integer> versionMap = new ReportDataVersionProvider().getData(new ReportDataVersionParam(report));
        // One global id per new row is fetched in a single call, and ids are matched to rows by
        // index.
        long[] ids = DB.genGlobalLongIds(newBeans.size());
        // New rows record the current report period, or null when the report has none.
        Long currPeriodId = report.getCurrentReportPeriod() == null ? null : report.getCurrentReportPeriod().getId();
        for (int i = 0; i < newBeans.size(); i++) {
            DimensionInfoBean bean = newBeans.get(i);
            // The template dimensions are listed in the key's order, so they line up with the
            // member ids given to setDimValList.
            List<TemplateDim> dimList = bean.getDimensionIdList().stream().map(templateDimMap::get).collect(Collectors.toList());
            ReportData reportData = new ReportData();
            reportData.setId(ids[i]);
            reportData.setReportId(report.getId());
            reportData.setSystemId(report.getSystemId());
            reportData.setDimList(dimList);
            reportData.setDimValList(new ArrayList<>(bean.getMemberIdList()));
            reportData.setAmountUnit(template.getAmountUnit());
            reportData.setMainTable(template.isMainTable());
            reportData.setReportPeriodId(currPeriodId);
            // New rows are dimension-member data: editable, not yet in effect, with no source
            // rows, and dirty so they get saved.
            reportData.setDataType(ReportDataType.DIM_MEM);
            reportData.setEditable(true);
            reportData.setEffectFlag(false);
            reportData.setSourceIdList(new ArrayList<>(0));
            Object periodId = reportData.getDimValByDimType(DimensionType.PERIOD);
            reportData.setVersion(versionMap.getOrDefault(periodId, 1));
            reportData.setDirty(true);
            report.getReportDataList().add(reportData);
        }
        // The tree is rebuilt so the new rows attach to their leaves.
        report.rebuildTree(system);
    }

    // ============================================== 私有方法 ==============================================

    private ReportCalculateService getCalculateService(FundPlanSystem system) {
        // Strategies are added in a fixed order: summary, custom formula, then subject-period.
        return ReportCalculateServiceFactory.builder()
                .addSystem(system)
                .addStrategy(new SummaryFormulaGenerateStrategy())
                .addStrategy(new CustomFormulaGenerateStrategy())
                .addStrategy(new SubjectPeriodFormulaGenerateStrategy())
                .build();
    }

    /**
     * Builds the report frame shared by normal and preview generation: report type by template
     * use, initial statuses, one company, the current and rolling periods, and the reference
     * period. Dates are set by the callers.
     */
    private Report buildReport(FundPlanSystem system, ReportTemplate template, ReportPeriodType reportPeriodType,
                               OrgMember orgMember, PeriodMember periodMember, Dimension periodDim) {
        // Templates for summary use produce a SumPlanReport of plan type SUMPLAN with an empty
        // record list. All other uses produce a plain Report of type REPORTPLAN.
        boolean isSumPlan = template.getTemplateUse() == TemplateUseType.SUMMARY;
        Report report = isSumPlan ? new SumPlanReport() : new Report();
        report.setSystemId(system.getId());
        report.setTemplate(template);
        report.setName(template.getName());
        report.setReportPeriodType(reportPeriodType);
        report.setReportPlanType(isSumPlan ? ReportPlanType.SUMPLAN : ReportPlanType.REPORTPLAN);
        // New reports start disabled, saved and unchanged, with no data rows.
        report.setReportStatus(ReportStatus.DISABLE);
        report.setProcessStatus(ReportProcessStatus.SAVE);
        report.setChangeStatus(ReportPlanChangeStatus.UNCHANGE);
        report.setInitFlag(false);
        report.setReportDataList(new ArrayList<>(16));
        if (isSumPlan) {
            ((SumPlanReport) report).setSunReportSumRecordList(new ArrayList<>(16));
        }
        List<OrgMember> companyMemberList = new ArrayList<>(1);
        companyMemberList.add(orgMember);
        report.setCompanyMemberList(companyMemberList);

        // The template's settings for this report type supply the rolling period count and the
        // reference report type.
        Optional<TemplateReportType> templateReportType = Optional.ofNullable(template.getReportTypeList())
                .orElse(Collections.emptyList()).stream()
                .filter(rt -> Objects.equals(rt.getReportTypeId(), reportPeriodType.getReportPeriodId()))
                .findFirst();
        // 编报期间：当前期间及其后的滚动期间
        int periodNum = 1;
        // Non-rolling types use one period. Rolling types take the template's period count if it
        // is above 0, else the type's roll count, else 1. Example: a template count of 0 and a
        // roll count of 3 give 3 periods.
        if (reportPeriodType.isRoll()) {
            periodNum = templateReportType.map(TemplateReportType::getPeriodNum).filter(num -> num > 0)
                    .orElse(Optional.ofNullable(reportPeriodType.getRollNum()).orElse(1));
        }
        // Takes periods of the same type that start on or after the current period, in start
        // order. Example: monthly periods with March current and a count of 3 give March, April
        // and May.
        List<PeriodMember> periodMemberList = getPeriodsOfType(periodDim, reportPeriodType.getReportPeriodId()).stream()
                .filter(p -> p.getStartDate() != null && periodMember.getStartDate() != null
                        && p.getStartDate().compareTo(periodMember.getStartDate()) >= 0)
                .limit(Math.max(periodNum, 1))
                .collect(Collectors.toCollection(ArrayList::new));
        // Makes sure the current period comes first. If the list is empty or starts with another
        // period, such as one with the same start date, the current period is removed where
        // present and put at the front.
        if (periodMemberList.isEmpty() || !Objects.equals(periodMemberList.get(0).getId(), periodMember.getId())) {
            periodMemberList.remove(periodMember);
            periodMemberList.add(0, periodMember);
        }
        report.setPeriodMemberList(periodMemberList);

        // 参考期间：参考编报类型中包含当前期间开始日期的期间
        Long referenceReportTypeId = templateReportType.map(TemplateReportType::getReferenceReportTypeId).orElse(null);
        // The reference lookup runs only when a reference report type is set and the current
        // period has a start date.
        if (EmptyUtil.isNoEmpty(referenceReportTypeId) && periodMember.getStartDate() != null) {
            Date startDate = periodMember.getStartDate();
            // The reference period is the first period of the reference type, other than the
            // current one, whose range contains the current period's start date, ends included.
            // Example: a monthly period starting 1 March with a quarterly reference type picks the
            // quarter running from 1 January to 31 March.
            getPeriodsOfType(periodDim, referenceReportTypeId).stream()
                    .filter(p -> !Objects.equals(p.getId(), periodMember.getId()))
                    .filter(p -> p.getStartDate() != null && p.getEndDate() != null
                            && p.getStartDate().compareTo(startDate) <= 0 && p.getEndDate().compareTo(startDate) >= 0)
                    .findFirst()
                    .ifPresent(referencePeriod -> {
                        report.setReferencePeriodMember(referencePeriod);
                        // The reference type is set only when a reference period was found.
                        report.setReferencePeriodType(system.getPeriodTypeByPeriodTypeId(referenceReportTypeId));
                    });
        }
        return report;
    }

    /**
     * 编报类型下的期间成员，按开始日期排序
     */
    private List<PeriodMember> getPeriodsOfType(Dimension periodDim, Long reportPeriodTypeId) {
        // A null period dimension yields an empty list.
        if (periodDim == null) {
            return new ArrayList<>(0);
        }
        // Keeps period members of the given type that have a start date, sorted by start date. The
        // sort is stable, so equal start dates keep member order.
        return periodDim.getAllDimMemberList().stream()
                .filter(PeriodMember.class::isInstance)
                .map(PeriodMember.class::cast)
                .filter(p -> Objects.equals(p.getPeriodTypeId(), reportPeriodTypeId))
                .filter(p -> p.getStartDate() != null)
                .sorted(Comparator.comparing(PeriodMember::getStartDate))
                .collect(Collectors.toList());
    }

    /**
     * 参与数据定位的维度：明细维度、指标维度、虚拟维度除外
     */
    private boolean isDataDim(TemplateDim templateDim) {
        // A null dimension type counts as not a data dimension.
        DimensionType dimType = templateDim.getDimType();
        return dimType != null && dimType != DimensionType.DETAILDIM && dimType != DimensionType.METRIC && !dimType.isVirtualDim();
    }

    /**
     * 主表汇总用的维度
     */
    private Set<Long> getSumDimIds(ReportTemplate template) {
        // The size of this id set is the number of dimensions a sub row must match in
        // groupSubData.
        return template.getAllTemplateDim().stream()
                .filter(this::isDataDim)
                .map(TemplateDim::getDimensionId)
                .collect(Collectors.toSet());
    }

    /**
     * 主表中设置为明细录入的科目
     */
    private Set<Long> getDetailInputSubjectIds(ReportTemplate template) {
        // An empty result means no subject filter when sub data is grouped.
        if (EmptyUtil.isEmpty(template.getAccountSettings())) {
            return Collections.emptySet();
        }
        // Null settings are skipped. The set holds the account member ids whose input type is
        // detail input.
        return template.getAccountSettings().stream()
                .filter(Objects::nonNull)
                .filter(setting -> setting.getInputType() == ReportInputType.DETAIL_INPUT)
                .map(TemplateAccountSetting::getAccountMemId)
                .collect(Collectors.toSet());
    }

    /**
     * 子表数据按主表维度分组；主表设置了明细录入科目时，只取这些科目的数据
     */
    private Map<DimensionInfoBean, List<ReportData>> groupSubData(Report subReport, Set<Long> parentDimIds, Set<Long> detailInputSubjectIds) {
        // The map keeps insertion order, so groups, and any parent rows created for them, follow
        // the order in which sub rows first appear.
        Map<DimensionInfoBean, List<ReportData>> subDataMap = new LinkedHashMap<>(16);
        if (subReport == null || EmptyUtil.isEmpty(subReport.getReportDataList())) {
            return subDataMap;
        }
        for (ReportData reportData : subReport.getReportDataList()) {
            // Auxiliary info rows never take part in the summing.
            if (reportData.isAuxiliaryInfo()) {
                continue;
            }
            // The filter applies only when the main template has detail-input subjects; sub rows
            // on other subjects are then left out.
            if (!detailInputSubjectIds.isEmpty() && !detailInputSubjectIds.contains(reportData.getDimValByDimType(DimensionType.SUBJECTS))) {
                continue;
            }
            // The key keeps only those dimensions of the sub row that the parent also uses.
            DimensionInfoBean key = DimensionInfoHelper.getDimensionInfoBeanByFilter(reportData,
                    td -> parentDimIds.contains(td.getDimensionId()));
            // Example: with four parent dimensions, a sub row carrying only three of them is
            // skipped.
            if (key.getDimensionIdList().size() != parentDimIds.size()) {
                // 维度不完整的数据不汇总
                continue;
            }
            subDataMap.computeIfAbsent(key, k -> new ArrayList<>(4)).add(reportData);
        }
        return subDataMap;
    }

    /**
     * Indexes non-auxiliary rows by their key over the given dimensions. The first row per key
     * wins and later duplicates are ignored. The result is always a mutable HashMap, because
     * callers add newly created rows to it.
     */
    private Map<DimensionInfoBean, ReportData> indexByDims(List<ReportData> dataList, Set<Long> dimIds) {
        Map<DimensionInfoBean, ReportData> dataMap = new HashMap<>(16);
        if (EmptyUtil.isEmpty(dataList)) {
            return dataMap;
        }
        for (ReportData reportData : dataList) {
            if (reportData.isAuxiliaryInfo()) {
                continue;
            }
            DimensionInfoBean key = DimensionInfoHelper.getDimensionInfoBeanByFilter(reportData, td -> dimIds.contains(td.getDimensionId()));
            dataMap.putIfAbsent(key, reportData);
        }
        return dataMap;
    }

    /**
     * 从库中查询主表的全部主表数据（含维度），子表数据按维度匹配其中的行；未匹配的主表数据原样保留
     */
    private List<ReportData> queryParentData(Report parentReport) {
        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        queryObject.setReportIdS(Collections.singletonList(parentReport.getId()));
        queryObject.setMainTable(true);
        queryObject.setNeedDimIfValueIsNotEmpty(true);
        return ReportHelper.convert(reportDataQueryService.queryReportData(queryObject));
    }

    /**
     * Builds a main-report row from a sub row. The copy keeps the sub row's other fields, while
     * id, owner, dimensions, table flag, remark, sources and amounts are reset.
     */
    private ReportData createParentData(Report parentReport, ReportData subData, Set<Long> parentDimIds) {
        ReportData parentData = new ReportData(subData);
        List<TemplateDim> dimList = new ArrayList<>(parentDimIds.size());
        List<Object> dimValList = new ArrayList<>(parentDimIds.size());
        // Keeps the sub row's dimensions that the parent uses, in the sub row's order, paired by
        // index with their member values.
        for (int i = 0; i < subData.getDimList().size(); i++) {
            TemplateDim templateDim = subData.getDimList().get(i);
            if (templateDim != null && parentDimIds.contains(templateDim.getDimensionId())) {
                dimList.add(templateDim);
                dimValList.add(subData.getDimValList().get(i));
            }
        }
        parentData.setId(DB.genGlobalLongId());
        parentData.setReportId(parentReport.getId());
        parentData.setSystemId(parentReport.getSystemId());
        parentData.setDimList(dimList);
        parentData.setDimValList(dimValList);
        parentData.setMainTable(true);
        parentData.setRemark(null);
        parentData.setSourceIdList(new ArrayList<>(0));
        // Amounts start at zero, so sumToParent can overwrite them and addSubData can add onto
        // them.
        parentData.clearAmt();
        return parentData;
    }

    /**
     * 子表数据加到（或减自）主表对应数据，主表中没有对应数据时新增
     */
    private FpmOperateResult addSubData(ReportDataSource target, ReportDataSource source, FundPlanSystem system, boolean negative) {
        // Null or non-Report arguments fail with an error result instead of an exception.
        if (!(target instanceof Report) || !(source instanceof Report)) {
            return FpmOperateResult.error(ResManager.loadKDString("参数异常，主表或子表不能为空。", "ReportService_6", "tmc-fpm-business"));
        }
        Report mainReport = (Report) target;
        Report subReport = (Report) source;
        Set<Long> mainDimIds = getSumDimIds(mainReport.getTemplate());
        Map<DimensionInfoBean, List<ReportData>> subDataMap = groupSubData(subReport, mainDimIds, getDetailInputSubjectIds(mainReport.getTemplate()));
        if (subDataMap.isEmpty()) {
            return FpmOperateResult.success();
        }
        // Only rows already in memory are matched; unlike sumToParent, nothing is loaded from the
        // database.
        Map<DimensionInfoBean, ReportData> mainDataMap = indexByDims(mainReport.getReportDataList(), mainDimIds);
        for (Map.Entry<DimensionInfoBean, List<ReportData>> entry : subDataMap.entrySet()) {
            ReportData mainData = mainDataMap.get(entry.getKey());
            // When adding, a missing main row is created with zero amounts, appended and indexed.
            if (mainData == null) {
                if (negative) {
                    // 主表没有对应数据，无需扣减
                    continue;
                }
                mainData = createParentData(mainReport, entry.getValue().get(0), mainDimIds);
                mainReport.getReportDataList().add(mainData);
                mainDataMap.put(entry.getKey(), mainData);
            }
            for (ReportData subData : entry.getValue()) {
                // Each sub row of the group is applied in turn through ReportData.add with the
                // negative flag.
                mainData.add(subData, negative);
            }
            mainData.setDirty(true);
        }
        // The main report's index tree is cleared because rows were added or changed.
        mainReport.clearIndexTree();
        return FpmOperateResult.success();
    }

    /**
     * Null amounts are skipped and an empty list gives zero. Example: 100, null and 50 sum to 150.
     */
    private static BigDecimal sum(List<ReportData> dataList, Function<ReportData, BigDecimal> amtFunction) {
        return dataList.stream().map(amtFunction).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * The order is plan, original plan, report plan, actual, lock, then the generic decimal value.
     * calculateReportWithReturn compares the arrays by position.
     */
    private static BigDecimal[] amountsOf(ReportData reportData) {
        return new BigDecimal[]{reportData.getPlanAmt(), reportData.getOriginalPlanAmt(), reportData.getReportPlanAmt(),
                reportData.getActAmt(), reportData.getLockAmt(), reportData.getBigDecimalValue()};
    }
}
