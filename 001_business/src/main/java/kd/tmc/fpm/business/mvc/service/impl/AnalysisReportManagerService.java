/*
 * Builds analysis report models for the fund plan analysis pages and for export. Each public
 * method first loads the fund plan system named by the header's body system id. It then either
 * passes the header to the analysis biz service, or narrows a report template to the header's
 * choices and loads data through the sum-plan service. The narrowing steps change the template and
 * the header in place (member scopes, removed dimensions, and for fixed templates the header's
 * period id list), so callers who pass these objects will see them changed. Loaded reports are
 * finally turned into a ReportModel by ReportDataManagerFactory or, for export, by a process
 * executor.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.AnalysisCustomService;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IAnalysisReportBizService;
import kd.tmc.fpm.business.domain.service.IAnalysisReportService;
import kd.tmc.fpm.business.domain.service.impl.AnalysisReportBizService;
import kd.tmc.fpm.business.domain.service.impl.AnalysisReportService;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.mvc.service.IAnalysisReportManageService;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.spread.datamanager.ReportDataManagerFactory;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;
import kd.tmc.fpm.business.spread.generator.executor.ReportDataProcessExecutorFactory;
import kd.tmc.fpm.common.helper.FpmGlobalConfigHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class AnalysisReportManagerService implements IAnalysisReportManageService {
    private static Log logger = LogFactory.getLog(AnalysisReportManagerService.class);
    private IAnalysisReportService analysisReportService = new AnalysisReportService();
    private DimensionRepository dimensionRepository = new DimensionRepository();
    /**
     * Set in the constructor, as is sumPlanBizService; the other collaborators are created inline,
     * so every instance builds its own set of them.
     */
    private ITemplateRepository templateRepository;
    private IAnalysisReportBizService bizService = new AnalysisReportBizService();
    private ISumPlanBizService sumPlanBizService;
    public AnalysisReportManagerService(){
        this.templateRepository = new TemplateRepository();
        this.sumPlanBizService = new SumPlanBizServiceImpl();
    }

    @Override
    public FpmOperateResult<ReportModel> loadAnalysisReport(AnalysisReportType reportType, AnalysisHeader headerInfo) {
        headerInfo.setAnalysisReportType(reportType);
        return this.loadAnalysisReport(headerInfo, null);
    }

    @Override
    public FpmOperateResult<ReportModel> loadAnalysisReport(AnalysisHeader headerInfo, AnalysisCustomService analysisCustomService) {
        FundPlanSystem fundPlanSystem = this.dimensionRepository.loadSystem(headerInfo.getBodySystemId());
        // The multi-dimension query flag comes from this global config key and is written onto the
        // header before the biz service loads the report.
        headerInfo.setFromMultiDim(FpmGlobalConfigHelper.getBooleanConfigByKey("startmutilquery"));
        FpmOperateResult<Report> reportFpmOperateResult = bizService.loadReport(headerInfo, fundPlanSystem, analysisCustomService);
        Report report = reportFpmOperateResult.getData();
        // The report's exchange rate table and date are copied back onto the header whatever the
        // outcome, so the caller can read them even when an error is returned.
        headerInfo.setExchangeRateTableId(report.getExchangeRateTableId());
        headerInfo.setExchangeRateDate(report.getExchangeRateDate());
        // A missing exchange rate table id is taken to mean no reported data. With a table id, an
        // empty data list gives the same error, and only a non-empty list builds a model, casting
        // the loaded report to AnalysisReport.
        if (report.getExchangeRateTableId() != null) {
            if (!CollectionUtils.isEmpty(report.getReportDataList())) {
                return FpmOperateResult.success(ReportDataManagerFactory.getAnalysisReportModel((AnalysisReport) report, fundPlanSystem));
            }
            return FpmOperateResult.error(ResManager.loadKDString("所选编报期间均无编报数据。", "AnalysisReportManagerService_0", "tmc-fpm-business"));
        } else {
            return FpmOperateResult.error(ResManager.loadKDString("所选编报期间均无编报数据。", "AnalysisReportManagerService_0", "tmc-fpm-business"));
        }
    }

    @Override
    public FpmOperateResult<ReportModel> loadSumPlanAnalysisReportModel(ReportTemplate reportTemplate, AnalysisHeader headerInfo){
        FundPlanSystem fundPlanSystem = this.dimensionRepository.loadSystem(headerInfo.getBodySystemId());
        Report report = this.loadFixAnalysisReport(fundPlanSystem,reportTemplate,headerInfo);
        ReportModel reportModel = ReportDataManagerFactory.createAnalysisReportModel(fundPlanSystem,report);
        return FpmOperateResult.success(reportModel);
    }

    @Override
    public FpmOperateResult<ReportModel> loadSumPlanDetailAnalysisReportModel(ReportTemplate reportTemplate, AnalysisHeader headerInfo){
        FundPlanSystem fundPlanSystem = this.dimensionRepository.loadSystem(headerInfo.getBodySystemId());
        Report report = this.loadDetailAnalysisReport(fundPlanSystem,reportTemplate,headerInfo);
        ReportModel reportModel = ReportDataManagerFactory.createAnalysisReportModel(fundPlanSystem,report);
        return FpmOperateResult.success(reportModel);
    }

    @Override
    public FpmOperateResult<Tuple<ReportModel, Report>> loadAnalysisReportModelForExport(ReportTemplate reportTemplate, AnalysisHeader headerInfo){
        FundPlanSystem fundPlanSystem = this.dimensionRepository.loadSystem(headerInfo.getBodySystemId());
        Report report ;
        if(reportTemplate.getTemplateType() == TemplateType.DETAIL){
            report = this.loadDetailAnalysisReport(fundPlanSystem,reportTemplate,headerInfo);
        }else {
            report = this.loadFixAnalysisReport(fundPlanSystem,reportTemplate,headerInfo);
        }

        ReportModel reportModel = new ReportModel();
        IReportDataProcessExecutor analysisReportExecutor = ReportDataProcessExecutorFactory.getAnalysisReportExecutorOfExport(fundPlanSystem,report,headerInfo);
        analysisReportExecutor.executeAction(reportModel);

        return FpmOperateResult.success(new Tuple<>(reportModel,report));
    }

    /**
     * Narrows the template (and the header's periods) to the header and loads the summed data. It
     * then sets the template use: SUMMARY while page dimensions survive the narrowing, ANALYSIS
     * otherwise. Because the use is set after the load, the load call still sees the template's
     * previous use. The reference period member is cleared and the narrowed template is attached
     * to the report.
     */
    private Report loadFixAnalysisReport(FundPlanSystem fundPlanSystem, ReportTemplate reportTemplate, AnalysisHeader headerInfo) {
        logger.info("分析表查询，{}",reportTemplate.getId());
        this.updateTemplateMemberScopeByHeader(fundPlanSystem,reportTemplate, headerInfo);

        FpmOperateResult<Report> result = sumPlanBizService.loadSumPlanAnalysisReport(fundPlanSystem,reportTemplate,headerInfo);
        if(CollectionUtils.isNotEmpty(reportTemplate.getPageDimList())){
            reportTemplate.setTemplateUse(TemplateUseType.SUMMARY);
        }else{
            reportTemplate.setTemplateUse(TemplateUseType.ANALYSIS);
        }
        Report report = result.getData();
        report.setReferencePeriodMember(null);
        report.setTemplate(reportTemplate);
        return report;
    }

    /**
     * Unlike the fixed path, detail templates keep invisible and empty-scope dimensions, and their
     * periods are not filtered; only metric columns are dropped.
     */
    private Report loadDetailAnalysisReport(FundPlanSystem fundPlanSystem, ReportTemplate reportTemplate, AnalysisHeader headerInfo) {
        logger.info("分析表查询，{}",reportTemplate.getId());
        this.updateDetailTemplateMemberScopeByHeader(reportTemplate, headerInfo);

        FpmOperateResult<Report> result = sumPlanBizService.loadSumPlanDetailAnalysisReport(fundPlanSystem,reportTemplate,headerInfo);
        Report report = result.getData();
        report.setReferencePeriodMember(null);
        report.setTemplate(reportTemplate);
        List<ReportData> reportDataList = report.getReportDataList();
        // The data come sorted by report, row and column. Each line of a detail report (its
        // report and its own row) gets the next row from 1, so the amounts of one line (e.g. one
        // per expanded period) stay on one row, and lines of different reports do not share one.
        Map<List<Object>, Integer> lineRowMap = new HashMap<>(reportDataList.size());
        // Example: data keyed (report A, row 5), (A, 5), (A, 7), (B, 5) get rows 1, 1, 2, 3. The
        // key is a list, so equality compares both parts.
        for (ReportData reportData : reportDataList) {
            List<Object> lineKey = Arrays.asList(reportData.getReportId(), reportData.getRow());
            Integer row = lineRowMap.get(lineKey);
            if (row == null) {
                row = lineRowMap.size() + 1;
                lineRowMap.put(lineKey, row);
            }
            reportData.setRow(row);
        }
        return report;
    }

    /**
     * Copies the header's selections into each template dimension's member scope: organisations
     * (with direct sub-level scope), periods, companies, currencies, settlement methods and
     * subjects. Custom dimensions look up their members by dimension id as a string. They keep
     * their old scope when the header has no custom selections and get a null scope when their id
     * is not a key. Dimension types not listed here, such as metric, are left untouched.
     */
    private void updateDetailTemplateMemberScopeByHeader(ReportTemplate reportTemplate, AnalysisHeader headerInfo) {
        List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
        for (TemplateDim templateDim : allTemplateDim) {
            DimensionType dimType = templateDim.getDimType();
            switch (dimType){
                case ORG:
                    templateDim.setScopeType(TemplateDimMemScopeType.DIRECT_SUB_LEVEL);
                    templateDim.setMemberScope(headerInfo.getOrg());
                    break;
                case PERIOD:
                    templateDim.setMemberScope(headerInfo.getPeriodId());
                    break;
                case COMPANY:
                    templateDim.setMemberScope(headerInfo.getCompany());
                    break;
                case CUSTOM:
                    if(!MapUtils.isEmpty(headerInfo.getCustomDimension())){
                        Long dimensionId = templateDim.getDimensionId();
                        List<Long> memberIds = headerInfo.getCustomDimension().get(dimensionId.toString());
                        templateDim.setMemberScope(memberIds);
                    }
                    break;
                case CURRENCY:
                    templateDim.setMemberScope(headerInfo.getCurrency());
                    break;
                case SETTLEMENT_TYPE:
                    templateDim.setMemberScope(headerInfo.getSettlementMethod());
                    break;
                case SUBJECTS:
                    templateDim.setMemberScope(headerInfo.getSubjects());
                    break;
            }

        }
        // 去除列维度中的度量维度
        reportTemplate.getColDimList().removeIf(item -> item.getDimType() == DimensionType.METRIC);
        // The template is always marked for analysis use here, whatever page dimensions it has.
        reportTemplate.setTemplateUse(TemplateUseType.ANALYSIS);
        reportTemplate.setAmountUnit(headerInfo.getAmountUnit());
    }


    /**
     * Does the same scope copying as the detail variant, plus period filtering. It also collects
     * dimensions to drop: invisible ones and any whose scope ends up null or empty, including
     * unlisted types that have no scope. A dimension can be collected twice; removeAll tolerates
     * that. The collected dimensions are removed from the column, row and page lists, and the page
     * list left over later decides between SUMMARY and ANALYSIS use.
     */
    private void updateTemplateMemberScopeByHeader(FundPlanSystem fundPlanSystem, ReportTemplate reportTemplate, AnalysisHeader headerInfo) {
        List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();

        List<TemplateDim> needRemoveList = new ArrayList<>(4);

        for (TemplateDim templateDim : allTemplateDim) {
            DimensionType dimType = templateDim.getDimType();
            if(!templateDim.isVisible()){
                needRemoveList.add(templateDim);
            }
            switch (dimType){
                case ORG:
                    templateDim.setScopeType(TemplateDimMemScopeType.DIRECT_SUB_LEVEL);
                    templateDim.setMemberScope(headerInfo.getOrg());
                    break;
                case PERIOD:
                    // 这里单独处理有子节点的期间
                    this.filterPeriod(fundPlanSystem,headerInfo);
                    templateDim.setMemberScope(headerInfo.getPeriodId());
                    break;
                case COMPANY:
                    templateDim.setMemberScope(headerInfo.getCompany());
                    break;
                case CUSTOM:
                    if(!MapUtils.isEmpty(headerInfo.getCustomDimension())){
                        Long dimensionId = templateDim.getDimensionId();
                        List<Long> memberIds = headerInfo.getCustomDimension().get(dimensionId.toString());
                        templateDim.setMemberScope(memberIds);
                    }
                    break;
                case CURRENCY:
                    templateDim.setMemberScope(headerInfo.getCurrency());
                    break;
                case SETTLEMENT_TYPE:
                    templateDim.setMemberScope(headerInfo.getSettlementMethod());
                    break;
                case SUBJECTS:
                    templateDim.setMemberScope(headerInfo.getSubjects());
                    break;
            }
            // Checked after the switch, so an emptied scope is caught whatever set it; the warning
            // logs the dimension's id and name.
            if(CollectionUtils.isEmpty(templateDim.getMemberScope())){
                needRemoveList.add(templateDim);
                logger.warn("current templatedim id:{} name:{} member scope is null",templateDim.getDimensionId(),templateDim.getDimensionName());
            }
        }
        // 去除列维度中的度量维度，以及不可见或成员范围为空的维度
        reportTemplate.getColDimList().removeIf(item -> item.getDimType() == DimensionType.METRIC);
        reportTemplate.getColDimList().removeAll(needRemoveList);
        reportTemplate.getRowDimList().removeAll(needRemoveList);
        reportTemplate.getPageDimList().removeAll(needRemoveList);
        reportTemplate.setAmountUnit(headerInfo.getAmountUnit());
    }

    /**
     * Reduces the header's selected periods so that a parent and its descendants are not both
     * shown. Only members of the period dimension whose period type id equals the header's report
     * type id are considered, and toMap throws if two of them share an id. Changes are collected
     * in side lists and applied after each loop, because the loops iterate over the very list
     * being changed.
     */
    private void filterPeriod(FundPlanSystem fundPlanSystem, AnalysisHeader headerInfo) {
        Dimension periodDimension = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD);
        Map<Long, PeriodMember> periodMemberMap = periodDimension.getAllDimMemberList().stream()
                .map(PeriodMember.class::cast)
                .filter(periodMember -> headerInfo.getReportTypeId().equals(periodMember.getPeriodTypeId()))
                .collect(Collectors.toMap(DimMember::getId, Function.identity()));
        List<Long> removeList = new ArrayList<>(10);
        List<Long> addList = new ArrayList<>(10);
        boolean isShowSuperiorPeriod = false;
        // 1. 判断有子节点的期间，如果存在则移除其下级节点，并且标记
        for (Long periodId : headerInfo.getPeriodId()) {
            PeriodMember currPeriodMember = periodMemberMap.get(periodId);
            // A selected id outside the map, or one with no children, is skipped. For a selected
            // parent, every id returned by getAllChildMember is queued for removal.
            if (!periodMemberMap.containsKey(periodId) || CollectionUtils.isEmpty(currPeriodMember.getChildren())){
                continue;
            }
            isShowSuperiorPeriod = true;
            removeList.addAll(currPeriodMember.getAllChildMember().stream()
                    .map(DimMember::getId)
                    .collect(Collectors.toList()));
        }
        headerInfo.getPeriodId().removeAll(removeList);
        removeList.clear();
        // 2. 然后再遍历，处理没有子节点的期间的父节点
        for (Long periodId : headerInfo.getPeriodId()) {
            // Ids outside the current period type are left as they are, as in the first loop.
            PeriodMember currPeriodMember = periodMemberMap.get(periodId);
            // This pass runs only if the first pass found a selected parent; otherwise the
            // selection is left unchanged. A remaining leaf whose parent is not selected is
            // replaced by that parent, and all of the parent's children leave the list. Example:
            // selecting H1, which has children, and M7, a leaf under an unselected Q3 outside H1,
            // first drops H1's children. Then Q3 is added and Q3's children, M7 among them, are
            // removed, leaving H1 and Q3.
            if (!isShowSuperiorPeriod || currPeriodMember == null || currPeriodMember.getParentId() == null
                    || !CollectionUtils.isEmpty(currPeriodMember.getChildren())
                    || headerInfo.getPeriodId().contains(currPeriodMember.getParentId())){
                continue;
            }
            addList.add(currPeriodMember.getParentId());
            removeList.addAll(currPeriodMember.getParent().getAllChildMember().stream()
                    .map(DimMember::getId)
                    .collect(Collectors.toList()));
        }
        headerInfo.getPeriodId().addAll(addList);
        headerInfo.getPeriodId().removeAll(removeList);
    }
    /**
     * 加载分析表模板
     */
    @Override
    public FpmOperateResult<ReportTemplate> loadAnalysisTemplate(Long templateId) {
        // Only the first template returned by loadTemplateBak is used. When none is found, the
        // result is still a success, carrying null.
        ReportTemplate result = null;
        List<ReportTemplate> reportTemplates = templateRepository.loadTemplateBak(Collections.singletonList(templateId));
        if (EmptyUtil.isNoEmpty(reportTemplates)){
            result = reportTemplates.get(0);
        }
        return FpmOperateResult.success(result);
    }


    @Override
    public FpmOperateResult<ReportModel> loadSumPlanSubReportReport(AnalysisHeader headerInfo, IFpmPageCacheService cacheService) {
        FundPlanSystem fundPlanSystem = this.dimensionRepository.loadSystem(headerInfo.getBodySystemId());
        FpmOperateResult<Report> reportFpmOperateResult = bizService.loadSumPlanSubReport(headerInfo, fundPlanSystem, cacheService);
        Report report = reportFpmOperateResult.getData();
        // Here only a missing exchange rate table counts as no data; the data list is not checked
        // before the sub-report model is built.
        if (report.getExchangeRateTableId() == null) {
            return FpmOperateResult.error(ResManager.loadKDString("所选编报期间均无编报数据。", "AnalysisReportManagerService_1", "tmc-fpm-business"));
        }
        ReportModel analysisDataManager = ReportDataManagerFactory.createAnalysisSumPlanSubReportModel(fundPlanSystem,report);
        return FpmOperateResult.success(analysisDataManager);
    }
}
