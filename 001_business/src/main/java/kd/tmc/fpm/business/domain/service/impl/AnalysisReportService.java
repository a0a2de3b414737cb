/*
 * Prepares analysis reports for a fund plan. It can prune a system's organization dimension down
 * to the organizations picked in the analysis header, or frame a Report over the header's periods
 * and organizations. It also derives a sub-report template from the template the sum plan uses.
 * That template comes from the sum plan page cache when present, otherwise it is loaded with its
 * report. It is then deep-copied, its currency, subject and period scopes are narrowed to the
 * header, and the organization dimension is moved to row level one with the stored layout kept in
 * step. Calculation of the sub-report is handed to the sum plan service after the report index is
 * rebuilt.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanInfo;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IAnalysisReportService;
import kd.tmc.fpm.business.domain.service.ISumPlanService;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * 分析报告领域服务：合并计划分析子表的模板生成、报告生成与计算
 */
public class AnalysisReportService implements IAnalysisReportService {

    private static final Log logger = LogFactory.getLog(AnalysisReportService.class);

    /**
     * 合并计划页面缓存的数据管理器
     */
    private static final String SUM_PLAN_MANAGER_CACHE_KEY = "sumplanbill_reportdata_manager_cache";

    /**
     * Created with each service instance; generateAnalysisReport uses it to load the fund plan
     * system named in the header.
     */
    private IDimensionRepository dimensionRepository = new DimensionRepository();

    /**
     * Used only by getSumPlanTemplate, to load the sum plan report together with its template when
     * the page cache offers none.
     */
    private IReportRepository reportRepository = new ReportRepository();

    /**
     * 重建体系的组织维度：只保留抬头选择的组织，并按保留下来的组织重新建立上下级与层级
     */
    @Override
    @Deprecated
    public FpmOperateResult<Void> rebuildSystemInfo(FundPlanSystem originalSystem, AnalysisReportType analysisReportType, AnalysisHeader analysisHeader) {
        // Without an organization dimension nothing can be pruned, so the call fails with a
        // message instead of changing the system.
        Dimension orgDim = originalSystem.getMainDimensionByDimType(DimensionType.ORG);
        if (Objects.isNull(orgDim)) {
            return FpmOperateResult.error(ResManager.loadKDString("体系中不存在组织维度。", "AnalysisReportService_0", "tmc-fpm-business"));
        }
        // An empty organization selection returns success without touching the dimension, so all
        // its members stay in place.
        List<Long> orgList = analysisHeader.getOrg();
        if (EmptyUtil.isEmpty(orgList)) {
            return FpmOperateResult.success();
        }
        // Members are picked from the whole member list, at every level. The steps below reset
        // parent, children and level on these same member objects.
        List<DimMember> dimMemberList = orgDim.getAllDimMemberList().stream()
                .filter(item -> orgList.contains(item.getId()))
                .collect(Collectors.toList());
        // Each kept member is hung under its nearest kept ancestor. Example: with A > B > C and
        // only A and C selected, C's parent becomes A. getNearestParent walks only through members
        // that are not kept, and those are never changed here, so the loop order does not affect
        // the result.
        for (DimMember dimMember : dimMemberList) {
            DimMember parent = getNearestParent(dimMember, dimMemberList);
            dimMember.setParent(parent);
            dimMember.setParentId(parent == null ? null : parent.getId());
        }
        // Children are rebuilt only after every parent has been reset, by comparing each member's
        // new parent by reference. The kept list is scanned once per member.
        for (DimMember dimMember : dimMemberList) {
            dimMember.setChildren(dimMemberList.stream()
                    .filter(child -> child.getParent() == dimMember)
                    .collect(Collectors.toList()));
        }
        // Members without a kept ancestor become the new top level. Only they are set as the
        // dimension's member list; the rest is reached through their children.
        List<DimMember> topList = dimMemberList.stream().filter(item -> item.getParent() == null).collect(Collectors.toList());
        // Levels are renumbered from 1 downward through the rebuilt children.
        rebuildMemberLevel(topList, 1);
        orgDim.setMemberList(topList);
        logger.info("分析报告[{}]重建组织维度，保留组织：{}", analysisReportType, orgList);
        return FpmOperateResult.success();
    }

    /**
     * 生成分析报告：以模板为框架，期间与组织取自抬头，数据待查询后填入
     */
    @Override
    @Deprecated
    public FpmOperateResult<Report> generateAnalysisReport(ReportTemplate parentTemplate, AnalysisHeader analysisHeader) {
        // The system is loaded from the repository by the header's body system id rather than
        // passed in.
        FundPlanSystem system = dimensionRepository.loadSystem(analysisHeader.getBodySystemId());
        ReportPeriodType reportPeriodType = system.getPeriodTypeByPeriodTypeId(analysisHeader.getReportTypeId());
        if (Objects.isNull(reportPeriodType)) {
            return FpmOperateResult.error(ResManager.loadKDString("体系中不存在所选的编报类型。", "AnalysisReportService_1", "tmc-fpm-business"));
        }
        Report report = new Report();
        report.setSystemId(system.getId());
        report.setTemplate(parentTemplate);
        report.setName(parentTemplate.getName());
        report.setReportPeriodType(reportPeriodType);
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // Periods and organizations keep the dimension's own member order, not the order of the
        // ids in the header. Ids that match no member are dropped.
        List<PeriodMember> periodMemberList = periodDim.getAllDimMemberList().stream()
                .filter(item -> analysisHeader.getPeriodId().contains(item.getId()))
                .map(PeriodMember.class::cast)
                .collect(Collectors.toList());
        report.setPeriodMemberList(periodMemberList);
        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
        List<OrgMember> orgMemberList = orgDim.getAllDimMemberList().stream()
                .filter(item -> analysisHeader.getOrg().contains(item.getId()))
                .map(OrgMember.class::cast)
                .collect(Collectors.toList());
        report.setCompanyMemberList(orgMemberList);
        report.setInitFlag(false);
        report.setReportDataList(new ArrayList<>(128));
        return FpmOperateResult.success(report);
    }

    /**
     * 生成合并计划分析子表模板：取合并计划所用的模板，组织维度作为第一层行维度，成员为抬头选择的组织
     */
    @Override
    public FpmOperateResult<ReportTemplate> generateSumPlanSubReportTemplate(FundPlanSystem originalSystem, AnalysisHeader analysisHeader, IFpmPageCacheService fpmPageCacheService) {
        // A null result covers two cases: no usable cache entry together with no sum plan id, or a
        // sum plan report that cannot be loaded. Either way no template is generated.
        ReportTemplate sumPlanTemplate = getSumPlanTemplate(analysisHeader, fpmPageCacheService);
        if (Objects.isNull(sumPlanTemplate)) {
            return FpmOperateResult.error(ResManager.loadKDString("未找到合并计划的模板，无法生成分析子表。", "AnalysisReportService_2", "tmc-fpm-business"));
        }
        // The template is deep-copied first, so narrowing scopes and moving the organization
        // dimension below never change the cached or loaded sum plan template.
        ReportTemplate template = FpmSerializeUtil.deepCopy(sumPlanTemplate, ReportTemplate.class);
        // The copy is marked for statistic use.
        template.setTemplateUse(TemplateUseType.STATISTIC);

        // 币别、科目、期间按抬头选择缩小范围
        for (TemplateDim templateDim : template.getAllTemplateDim()) {
            // Only currency, subject and period dimensions get a header scope. When the header
            // selection is empty, the template's own scope is kept. The scope is copied into a new
            // list so the template does not share the header's list.
            List<Long> headerScope = getHeaderScope(templateDim.getDimType(), analysisHeader);
            if (EmptyUtil.isNoEmpty(headerScope)) {
                templateDim.setMemberScope(new ArrayList<>(headerScope));
            }
        }

        // 组织维度放到第一层行维度
        Dimension orgDim = originalSystem.getMainDimensionByDimType(DimensionType.ORG);
        // The organization dimension may already sit on the page, column or row axis. It is taken
        // out of all three lists so that it appears once, at row level 1.
        Optional<TemplateDim> orgTplDimOpt = template.getAllTemplateDim().stream()
                .filter(item -> item.getDimType() == DimensionType.ORG)
                .findFirst();
        TemplateDim orgTplDim;
        if (orgTplDimOpt.isPresent()) {
            orgTplDim = orgTplDimOpt.get();
            template.getPageDimList().remove(orgTplDim);
            template.getColDimList().remove(orgTplDim);
            template.getRowDimList().remove(orgTplDim);
        } else {
            // When the template has no organization dimension, one is built from the system's
            // organization dimension with sequence 0.
            orgTplDim = new TemplateDim();
            orgTplDim.setDimensionId(orgDim.getId());
            orgTplDim.setDimensionName(orgDim.getName());
            orgTplDim.setDimType(DimensionType.ORG);
            orgTplDim.setSequence(0);
        }
        orgTplDim.setLocation(DimLocation.ROW);
        orgTplDim.setLevel(1);
        orgTplDim.setVisible(true);
        orgTplDim.setIncludeSum(true);
        // The organization scope becomes exactly the header's organizations, copied into a new
        // list.
        orgTplDim.setMemberScope(new ArrayList<>(analysisHeader.getOrg()));
        // Existing row dimensions move down one level to make room. Example: levels 1 and 2 become
        // 2 and 3.
        for (TemplateDim rowDim : template.getRowDimList()) {
            rowDim.setLevel(rowDim.getLevel() + 1);
        }
        // The organization dimension is placed first, followed by the previous row dimensions in
        // their order.
        List<TemplateDim> rowDimList = new ArrayList<>(template.getRowDimList().size() + 1);
        rowDimList.add(orgTplDim);
        rowDimList.addAll(template.getRowDimList());
        template.setRowDimList(rowDimList);

        // 维度布局同步
        TemplateLayout dimLayout = template.getDimLayout();
        // The layout is adjusted only when a layout and its info list exist; otherwise only the
        // dimension lists carry the new position.
        if (Objects.nonNull(dimLayout) && Objects.nonNull(dimLayout.getDimLayoutInfoList())) {
            List<TemplateLayout.LayoutInfo> layoutInfoList = dimLayout.getDimLayoutInfoList();
            // Old layout entries for the organization dimension are dropped, whatever axis they
            // were on, before the single new entry is appended.
            layoutInfoList.removeIf(item -> Objects.equals(item.getDimensionId(), orgTplDim.getDimensionId()));
            for (TemplateLayout.LayoutInfo layoutInfo : layoutInfoList) {
                // Row entries shift down one level like the row dimensions. Entries with no level
                // are left as they are.
                if (layoutInfo.getDimLocation() == DimLocation.ROW && layoutInfo.getLevel() != null) {
                    layoutInfo.setLevel(layoutInfo.getLevel() + 1);
                }
            }
            TemplateLayout.LayoutInfo orgLayoutInfo = new TemplateLayout.LayoutInfo();
            orgLayoutInfo.setDimensionId(orgTplDim.getDimensionId());
            orgLayoutInfo.setDimLocation(DimLocation.ROW);
            orgLayoutInfo.setLevel(1);
            orgLayoutInfo.setVisible(true);
            layoutInfoList.add(orgLayoutInfo);
        }
        return FpmOperateResult.success(template);
    }

    /**
     * 计算合并计划分析子表：按模板的维度组合，以币别汇率汇总查询到的数据
     */
    @Override
    public FpmOperateResult<Report> calculateSumPlanSubReport(SumPlanInfo parentReport, AnalysisHeader analysisHeader) {
        ISumPlanService sumPlanService = FpmServiceFactory.getBizService(ISumPlanService.class);
        // The index is rebuilt before rebuildReportData, so the sum plan service works on an index
        // that matches the report's current data.
        parentReport.rebuildIndex();
        sumPlanService.rebuildReportData(parentReport);
        return FpmOperateResult.success(parentReport.getReport());
    }

    /**
     * 合并计划的模板：优先取合并计划页面缓存的数据管理器中的模板，没有时取合并计划报告的模板
     */
    private ReportTemplate getSumPlanTemplate(AnalysisHeader analysisHeader, IFpmPageCacheService fpmPageCacheService) {
        // Without a page cache service, or with an empty cache entry, the cache is skipped and the
        // sum plan report is loaded instead.
        if (Objects.nonNull(fpmPageCacheService)) {
            String managerJson = fpmPageCacheService.get(SUM_PLAN_MANAGER_CACHE_KEY);
            if (EmptyUtil.isNoEmpty(managerJson)) {
                ReportDataManagerV2 manager = FpmSerializeUtil.deserialize(managerJson, ReportDataManagerV2.class);
                // A manager that deserializes to null, or that carries no template, also falls
                // through to the repository.
                if (Objects.nonNull(manager) && Objects.nonNull(manager.getReportTemplate())) {
                    return manager.getReportTemplate();
                }
            }
        }
        // Without a sum plan report id there is nothing to load, and the caller reports the
        // missing template.
        if (Objects.isNull(analysisHeader.getReportSumId())) {
            return null;
        }
        // The loader callback asks for the template to be loaded too. Only the first returned
        // report's template is used.
        List<Report> reportList = reportRepository.loadSimpleReport(Collections.singleton(analysisHeader.getReportSumId()),
                t -> t.setNeedTemplate(true));
        return EmptyUtil.isEmpty(reportList) ? null : reportList.get(0).getTemplate();
    }

    /**
     * Maps a template dimension type to the header selection that narrows it. Null and other types
     * yield an empty list, which the caller reads as no narrowing.
     */
    private List<Long> getHeaderScope(DimensionType dimensionType, AnalysisHeader analysisHeader) {
        if (Objects.isNull(dimensionType)) {
            return Collections.emptyList();
        }
        switch (dimensionType) {
            case CURRENCY:
                return analysisHeader.getCurrency();
            case SUBJECTS:
                return analysisHeader.getSubjects();
            case PERIOD:
                return analysisHeader.getPeriodId();
            default:
                return Collections.emptyList();
        }
    }

    /**
     * Walks up the original parent chain until it reaches a kept member, matched with
     * List.contains. It returns null when no ancestor is kept, which makes the member a new top.
     */
    private DimMember getNearestParent(DimMember member, List<DimMember> retainList) {
        DimMember parent = member.getParent();
        while (parent != null && !retainList.contains(parent)) {
            parent = parent.getParent();
        }
        return parent;
    }

    /**
     * Works depth-first: each member gets the given level and its children get level + 1. A top at
     * 1 therefore has children at 2 and grandchildren at 3. An empty list ends the recursion.
     */
    private void rebuildMemberLevel(List<DimMember> memberList, int level) {
        if (EmptyUtil.isEmpty(memberList)) {
            return;
        }
        for (DimMember dimMember : memberList) {
            dimMember.setLevel(level);
            rebuildMemberLevel(dimMember.getChildren(), level + 1);
        }
    }
}
