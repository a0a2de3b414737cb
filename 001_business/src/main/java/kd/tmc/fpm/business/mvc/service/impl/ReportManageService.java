/*
 * Drives the spreadsheet-style editing of fund plan reports. It loads a report into a data
 * manager, rebuilds its calculation model when the page changes, and saves the cached cells. It
 * also post-processes pasted values, deletes rows, runs smart value fetching and dispatches the
 * audit and submit operations. Most public methods take an IReportDataManagerV2, which holds the
 * system, the template, the report id and the current calc model, together with a CellDataSource,
 * which holds the cached cells and the page-dimension metadata. Every save goes through the
 * private saveReport, which splits metrics, stores reference-period data, writes cell values back
 * into the Report, fills rolling rows and hands the result to the business service. Methods that
 * change the grid afterwards rebuild the calc model with an executor and then call
 * updateFormulaManager; lifecycle actions run as named operations on the "fpm_report" entity.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.BasedataEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.dataproc.save.IReportDataSaveService;
import kd.tmc.fpm.business.dataproc.save.ReportDataSaveService;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.template.AuxiliaryField;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateMetric;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.domain.service.impl.ReportService;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.repository.impl.ControlRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.IReportManageService;
import kd.tmc.fpm.business.spread.datamanager.CellDataUpdateInfo;
import kd.tmc.fpm.business.spread.datamanager.CopyDataInfo;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.ReportDataManagerFactoryV2;
import kd.tmc.fpm.business.spread.datamanager.ReportDataReceiverFactory;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;
import kd.tmc.fpm.business.spread.generator.executor.ReportDataProcessExecutorFactory;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.common.utils.CollectionBuildUtil;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;

import org.apache.commons.collections.CollectionUtils;

/**
 * Each instance creates its own repositories and services in field initialisers. Raw-type warnings
 * are suppressed because event parameters and widget values are cast to generic lists and maps.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class ReportManageService implements IReportManageService {
    private static Log logger = LogFactory.getLog(ReportManageService.class);

    // Used only to load the fund plan system at the start of loadReport.
    private IDimensionRepository dimRepo = new DimensionRepository();

    // Business-level service for loading, saving, rolling-data queries and smart fetching; the
    // private save path ends in its saveReport.
    private IReportBizService reportBizService = new ReportBizService();

    // Loads reports in simple, full or all-dimension form for the save, submit, reload and
    // smart-fetch paths.
    private IReportRepository reportRep = new ReportRepository();;

    // Supplies the plan match rule that smartGetVal needs before it does any work.
    private IControlRepository controlRepository = new ControlRepository();

    private IReportDataSaveService dataSaveService = new ReportDataSaveService();

    // Assigned in the constructor; used for the parent report lookup before a submit and for
    // storing reference-period auxiliary data.
    private IReportRepository reportRepo;

    private IReportService reportService = new ReportService();

    public ReportManageService() {

        this.reportRepo = new ReportRepository();
    }

    /**
     * 加载报表单据
     *
     * @param reportId           报表ID
     * @param systemId           体系ID
     * @param isSmartVersion     是否加载智能版本
     * @param cacheService
     * @return
     */
    @Override
    public FpmOperateResult<IReportDataManagerV2> loadReport(Long reportId, Long systemId, boolean isSmartVersion,
                                                             IFpmPageCacheService cacheService) {

        // The span is closed by try-with-resources on every return, the early error return
        // included.
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(ReportManageService.class.getSimpleName())) {

            // 获取体系
            span.addTag("Loading system");
            // The system is loaded first because both the report load and the manager construction
            // need it.
            FundPlanSystem system = dimRepo.loadSystem(systemId);

            // 加载报表
            span.addTag("loadReport");
            // Loads the report together with its referenced data; on failure the messages are
            // passed on unchanged and no manager is built.
            FpmOperateResult<Report> reportFpmOperateResult = reportBizService.loadReportContainRefData(reportId,
                    system);
            if (!reportFpmOperateResult.isSuccess()) {
                return FpmOperateResult.error(reportFpmOperateResult.getMessageList());
            }

            Report report = reportFpmOperateResult.getData();
            ReportDataManagerV2 manager;
            span.addTag("Loading manager");
            // Smart version: the reference period type is cleared and the template keeps only
            // PLANAMT metrics. A single calc model is then built with the smart executor. The
            // metric filter replaces the list on the report's own template object, so the manager
            // built below sees the narrowed template.
            if (isSmartVersion) {
                report.setReferencePeriodType(null);
                ReportTemplate template = report.getTemplate();
                List<TemplateMetric> metrics = template.getMetrics();
                // 只取计划金额指标参与计算
                metrics = metrics.stream().filter(item -> item.getMetricType() == TemplateMetricType.PLANAMT)
                        .collect(Collectors.toList());
                template.setMetrics(metrics);
                IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory
                        .getReportSmartVersionExecutor(system, report, 0);
                ReportModel reportModel = new ReportModel();
                reportExecutor.executeAction(reportModel);
                // Only the first calc model produced by the executor is used, so the executor must
                // produce at least one.
                manager = new ReportDataManagerV2(report.getId(), cacheService,
                        reportModel.getReportCalcModelList().get(0), report.getTemplate(), system, true);
            } else {
                // The normal version leaves manager construction entirely to the factory.
                manager = ReportDataManagerFactoryV2.getDataManager(system, report, cacheService);
            }
            return FpmOperateResult.success(manager);
        }
    }

    // Rebuilds the calc model for a new set of page-dimension member ids and installs it in the
    // manager. If the stored report is still in SAVE status, the current cache is saved first. The
    // report is then reloaded, so the model is built from persisted data. Returns the manager's
    // new current model.
    @Override
    public FpmOperateResult<ReportCalcModel> loadReportCalcModelByPageDim(IReportDataManagerV2 manager,
                                                                          List<Long> pageDimS,
                                                                          boolean isSmartVersion,
                                                                          CellDataSource dataSource) {
        FundPlanSystem system = manager.getSystem();
        Long reportId = manager.getReportId();
        ReportTemplate template = manager.getReportTemplate();
        // 检查是否脏单据
        Set<Long> reportIdSet = new HashSet<>();
        reportIdSet.add(reportId);
        ReportNeedPropDTO propDTO = new ReportNeedPropDTO();
        // Only the process status is needed here, so a simple report is loaded with an empty
        // property DTO; get(0) assumes the report id exists.
        List<Report> reports = reportRep.loadSimpleReport(reportIdSet, propDTO);
        Report report = reports.get(0);
        // 脏单据修复
        if (report.getProcessStatus() == ReportProcessStatus.SAVE) {
            report = reportRep.loadReportWithAllDimension(reportId);
            FpmOperateResult<Boolean> saveResult = saveReport(manager, system, report, dataSource);
            if (!saveResult.isSuccess()) {
                return FpmOperateResult.error(saveResult.getMessageList());
            }
        }
        FpmOperateResult<Report> reportFpmOperateResult = reportBizService.loadReport(reportId);
        if (!reportFpmOperateResult.isSuccess()) {
            return FpmOperateResult.error(reportFpmOperateResult.getMessageList());
        }
        report = reportFpmOperateResult.getData();
        // In the smart branch the manager's template, narrowed to PLANAMT metrics, is attached to
        // the freshly loaded report. This replaces whatever template the load supplied, and it
        // permanently narrows the manager's metric list.
        if (isSmartVersion) {
            report.setReferencePeriodType(null);
            List<TemplateMetric> metrics = template.getMetrics();
            // 只取计划金额指标参与计算
            metrics = metrics.stream().filter(item -> item.getMetricType() == TemplateMetricType.PLANAMT)
                    .collect(Collectors.toList());
            template.setMetrics(metrics);
            report.setTemplate(template);
            IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory
                    .getReportSmartVersionExecutor(system, report, pageDimS);
            ReportModel reportModel = new ReportModel();
            reportExecutor.executeAction(reportModel);
            // 重新设置公式计算管理器
            manager.setCurrCalcModel(reportModel.getReportCalcModelList().get(0));
            // This follows setCurrCalcModel, the same pairing used in every reload path of this
            // class.
            manager.updateFormulaManager();
        } else {
            IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getReportExecutor(system,
                    report, pageDimS);
            ReportModel reportModel = new ReportModel();
            reportExecutor.executeAction(reportModel);
            // 重新设置公式计算管理器
            manager.setCurrCalcModel(reportModel.getReportCalcModelList().get(0));
            manager.updateFormulaManager();
        }
        // The manager's current model is returned, which is the model installed just above.
        return FpmOperateResult.success(manager.getCurrCalcModel());
    }

    /**
     * 保存报表公共方法
     *
     * @param dataManager  缓存管理器
     * @param dataSource   缓存数据源
     * @return 保存结果
     */
    @Override
    public FpmOperateResult<Boolean> saveReport(IReportDataManagerV2 dataManager,
                                                CellDataSource dataSource) {

        // Public save: loads the report with all dimensions from the repository on each call,
        // delegates to the private saveReport, and then clears the dirty marks on every cached
        // cell.
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(ReportManageService.class.getSimpleName())) {
            span.addTag("saveReport-loadCache");
            FundPlanSystem system = dataManager.getSystem();

            // 加载报表全维度
            span.addTag("saveReport-loadReport");
            // The all-dimension form is loaded on every save rather than reused.
            Report report = reportRep.loadReportWithAllDimension(dataManager.getReportId());

            span.addTag("saveReport-saveReport");
            FpmOperateResult<Boolean> saveResult = saveReport(dataManager, system, report, dataSource);
            if (!saveResult.isSuccess()) {
                return FpmOperateResult.error(saveResult.getMessageList());
            }

            span.addTag("saveReport-updateCell");
            // 保存后执行操作
            dataSource.updateCellAndClearDirty(dataSource.getAllCell());
        }

        return FpmOperateResult.success(true);
    }

    // Used by submit only. For a template that is not the main table, the save is refused while
    // the parent main report's mutex is held. Main-table reports go straight to saveReport.
    private FpmOperateResult<Boolean> saveReportWithLock(IReportDataManagerV2 dataManager,
                                                         FundPlanSystem system, Report report,
                                                         CellDataSource dataSource) {

        // 非主表保存前，校验对应主表是否正在编辑
        if (!report.getTemplate().isMainTable()) {
            // The parent id goes to mainReportLockValidator, which calls toString on it and so
            // needs a non-null id.
            Long parentId = reportRepo.queryParentReportId(report.getId());
            if (mainReportLockValidator(parentId)) {
                return FpmOperateResult.error(
                        String.format(ResManager.loadKDString("【%1$s】所对应的主表正在编辑中，退出主表编辑方可提交本报表！",
                                "ReportManageService_0", "tmc-fpm-business"),
                                report.getName()));
            }
        }
        return saveReport(dataManager, system, report, dataSource);
    }

    /**
     * 非主表提交加锁校验
     *
     * @param mainReportId 主表ID
     * @return true: 加锁, 不可提交, false: 未加锁, 可以提交
     */
    private Boolean mainReportLockValidator(Long mainReportId) {
        List<String> reportIdS = new ArrayList<>(1);
        List<String> requestSuccessIds = new ArrayList<>(1);
        List<String> requestFailIds = new ArrayList<>(1);
        reportIdS.add(mainReportId.toString());
        try {
            Map<String, Boolean> request = MutexServiceHelper.batchRequest(reportIdS, "fpm_report", "lockMainReport");
            for (Map.Entry<String, Boolean> entry : request.entrySet()) {
                String key = entry.getKey();
                if (entry.getValue()) {
                    requestSuccessIds.add(key);
                } else {
                    requestFailIds.add(key);
                }
            }
            if (requestFailIds.size() > 0) {
                return true;
            }
        } finally {
            // Only ids whose request succeeded are released, so a lock held by another editor is
            // not touched.
            MutexServiceHelper.batchRelease(requestSuccessIds, "fpm_report", "lockMainReport");
        }
        return false;
    }

    /**
     * 保存报表公共方法
     *
     * @param dataManager  缓存管理器
     * @param system       业务体系
     * @param report       报表
     * @param dataSource   缓存数据源
     * @return
     */
    private FpmOperateResult<Boolean> saveReport(IReportDataManagerV2 dataManager, FundPlanSystem system,
                                                 Report report, CellDataSource dataSource) {

        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(ReportManageService.class.getSimpleName())) {

            span.addTag("saveReport-loadReport");
            // The template comes from the manager, not the loaded report, so metric changes made
            // in memory (such as the PLANAMT filter) apply to the save.
            report.setTemplate(dataManager.getReportTemplate());
            // 是否需要拆分金额指标
            boolean isSplit = report.getTemplate().getMetricTplDim() != null
                    && report.getTemplate().getTemplateType() != TemplateType.DETAIL;
            if(isSplit) {
                // 拆分指标维度
                MetricValueUtils.splitMetric(report);
            }

            // 保存参考期间的数据
            saveRefAuxData(dataManager, report, system, dataSource);

            span.addTag("reverseDataToReportDataReceiver");
            // Cell values from the data source are written into the report through a receiver
            // built from the report itself.
            dataManager.reverseDataToReportDataReceiver(dataSource,
                    ReportDataReceiverFactory.createReportDataReceiver(report));

            // The check runs on the split data, after the cell values are in and before init
            // handling adds roll or placeholder rows.
            ReportHelper.checkReportData(report, system);

            // 保存单据
            span.addTag("saveReport");
            // This needs the report already filled from the cells and the page values of the data
            // source, so it comes after the reverse step.
            setInitFlagIfNeed(report, system, dataSource);
            // The informant is always the user of the current request, replacing any stored
            // informant.
            report.setInformantErId(RequestContext.get().getCurrUserId());
            if (isSplit) {
				// 合并成金额指标
                MetricValueUtils.mergeMetric(report);
                // The report's tree is rebuilt after the merge, so it reflects the merged data
                // list that the business save receives.
                report.rebuildTree(system);
            }
            return reportBizService.saveReport(report, system);
        }
    }

    /**
     * 保存参考期间的数据
     *
     * @param dataManager
     * @param report
     * @param system
     * @param dataSource
     */
    private void saveRefAuxData(IReportDataManagerV2 dataManager, Report report, FundPlanSystem system, CellDataSource dataSource) {

        // Writes the cell values of the auxiliary fields into stored reference-period data and
        // saves it. It does nothing for DETAIL templates, for reports without a reference period
        // type or member, or when the matching report type has no auxiliary fields.
        if (report.getTemplate().getTemplateType() == TemplateType.DETAIL) {
            return;
        }
        if (report.getReferencePeriodType() == null || report.getReferencePeriodMember() == null) {
            return;
        }
        // Collects the auxiliary field ids of the template report types whose id equals the
        // report's period type id. Example: period type id 5 matching one type with two fields
        // gives two ids. The list is used only to decide whether there is anything to save.
        List<Long> auxIdList = report.getTemplate().getReportTypeList().stream()
                .filter(rt -> Objects.equals(rt.getReportTypeId(), report.getReportPeriodType().getReportPeriodId()))
                .map(TemplateReportType::getAuxiliaryFieldList)
                .flatMap(Collection::stream)
                .map(AuxiliaryField::getId)
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(auxIdList)) {
            return;
        }
        // 查询参考期间的数据
        List<ReportData> refAuxData = reportBizService.queryRefAuxData(report.getTemplate(),
                system,
                report.getReferencePeriodMember());
        // 组装数据
        dataManager.reverseDataToReportDataReceiver(dataSource,
                ReportDataReceiverFactory.createRefDataReceiver(report, refAuxData));
        // 执行保存
        reportRepo.saveAuxiliaryReportDataList(refAuxData);
    }

    /**
     * 设置初始化标志
     * @param report             报表
     * @param system             体系
     * @param cellDataSource             报表缓存
     */
    private void setInitFlagIfNeed(Report report, FundPlanSystem system, CellDataSource cellDataSource) {
        // Runs only while the report's init flag is false and sets it to true. If the page
        // dimensions yield more than one member combination, it adds persisted rolling data and
        // zero-valued placeholder rows for the combinations not shown on the current page. New
        // rows then receive ids. Single-page templates only get the flag.
        if (report.getInitFlag()) {
            return;
        }
        List<TemplateDim> pageDimList = report.getTemplate().getPageDimList();
        // The flag is set before the early returns, so templates without page dimensions or with
        // one page combination are still marked as initialised.
        report.setInitFlag(Boolean.TRUE);
        if (EmptyUtil.isEmpty(pageDimList)) {
            return;
        }
        // Dimension ids in lookup order: page dimensions first, then the other template dimensions
        // as appended below. This order must match the value order built in dimMemList.
        List<Long> dimensionIdList = new ArrayList<>(16);
        // A reused buffer that findBean references directly; it is cleared and refilled for each
        // combination, so the bean always sees the current values.
        List<Object> dimMemList = new ArrayList<>(16);

        // 组装页面维度笛卡尔积
        List<List<Long>> pageDimMemIdList = new ArrayList<>(16);
        for (TemplateDim templateDim : pageDimList) {
            pageDimMemIdList.add(templateDim.getMemberScope());
            dimensionIdList.add(templateDim.getDimensionId());
        }
        // Cartesian product of the page member scopes. Example: scopes [1,2] and [7] give
        // [[1,7],[2,7]], size 2; a size of 1 means the current page is the only one, and nothing
        // more is built.
        List<List<Long>> pageDescartes = CollectionBuildUtil.descartes(pageDimMemIdList);
        // 若维度只存在一组笛卡尔积，则不需要再处理，使用之前的逻辑
        if (pageDescartes.size() == 1) {
            return;
        }
        // 获取当前页面的维度值
        List<ReportCalcVal> pageCalcValList = cellDataSource.getMeta().getPageCalcValList();
        // 构造报表数据
        List<ReportData> dataList = buildRollData(report, system, pageCalcValList);
        report.getReportDataList().addAll(dataList);
        // 明细表样式
        if (report.getTemplate().getTemplateType() == TemplateType.DETAIL) {
            // DETAIL templates get no placeholder rows; only the new rolling rows need ids.
            batchSetReportDataId(report.getReportDataList());
            return;
        }

        DimensionInfoBean findBean = new DimensionInfoBean();
        findBean.setDimensionIdList(dimensionIdList);
        findBean.setMemberIdList(dimMemList);
        // 组装列维度和行维度的笛卡尔积，并包含指标维度
        List<List<Long>> colAndRowDimMemList = new ArrayList<>(16);

        report.getTemplate().getAllTemplateDim().stream()
                .filter(item -> item.getLocation() != DimLocation.PAGE)
                .forEach(item -> {
                    // A period dimension on a report whose period type has a detail period type is
                    // expanded into member ids instead of taking the template scope. Every other
                    // non-page dimension uses its scope as configured.
                    if (item.getDimType() == DimensionType.PERIOD && report.getReportPeriodType().getDetailPeriodType() != null) {
                        // 处理期间维度
                        List<PeriodMember> periodMemberList = report.getPeriodMemberList();
                        List<PeriodMember> memberList = periodMemberList;
                        List<Long> rollPeriodMembers = Collections.emptyList();
                        // 若滚动期间不包含明细期间，则只组装主期间和滚动
                        if (!report.isRollContainsDetail()) {
                            PeriodMember periodMember = periodMemberList.get(0);
                            memberList = Collections.singletonList(periodMember);
                            rollPeriodMembers = periodMemberList.subList(1, periodMemberList.size())
                                    .stream().map(DimMember::getId)
                                    .collect(Collectors.toList());
                        }
                        List<Long> memberScope = memberList.stream()
                                .map(DimMember::getAllChildMember)
                                .flatMap(Collection::stream)
                                .map(DimMember::getId)
                                .collect(Collectors.toList());
                        memberScope.addAll(rollPeriodMembers);
                        colAndRowDimMemList.add(memberScope);
                    } else {
                        colAndRowDimMemList.add(item.getMemberScope());
                    }
                    dimensionIdList.add(item.getDimensionId());
                });

        List<List<Long>> colAndRowDescartes = CollectionBuildUtil.descartes(colAndRowDimMemList);
        // The current page's member ids, cast to Long; a page combination containing all of them
        // is the page already in the grid.
        List<Long> currPageDimMemList = pageCalcValList.stream().map(o -> (Long) o.getValue()).collect(Collectors.toList());

        List<TemplateDim> allTemplateDim = new ArrayList<>(report.getTemplate().getAllTemplateDim());
        // toMap throws on a duplicate key, so the template must not hold two dimensions with the
        // same id.
        Map<Long, TemplateDim> templateDimMap = allTemplateDim.stream().collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity()));
        List<TemplateDim> targetTplDimList = new ArrayList<>(allTemplateDim.size());
        // Dimensions are taken in the same order as the ids in findBean, so each placeholder's
        // dimension list lines up with its value list.
        for (Long dimId : findBean.getDimensionIdList()) {
            targetTplDimList.add(templateDimMap.remove(dimId));
        }

        // 记录变更数据
        List<ReportData> newReportDataList = new ArrayList<>(32);
        // Obtained after buildRollData, which clears the index tree for FIXED templates once its
        // own lookups are done.
        DimensionIndexTree indexTree = report.getIndexTree(system);
        for (List<Long> pageDimMemIdS : pageDescartes) {
            // The current page's rows came from the grid through the receiver, so they are not
            // generated again.
            if (pageDimMemIdS.containsAll(currPageDimMemList)) {
                // 若包含当前页面维度值，跳过生成
                continue;
            }
            for (List<Long> colAndRowMemIdS : colAndRowDescartes) {
                dimMemList.clear();
                dimMemList.addAll(pageDimMemIdS);
                dimMemList.addAll(colAndRowMemIdS);
                // 查找是否已存在报表数据
                TreeNode treeNode = indexTree.find(findBean);
                // A placeholder is created only when the index tree has a node for this
                // combination and that node holds no data yet.
                if (treeNode == null || !CollectionUtils.isEmpty(treeNode.getDataList())) {
                    continue;
                }
                // Placeholder row: version 1, linked to this report, the first period member as
                // report period, and every amount set to zero.
                ReportData reportData = new ReportData();
                reportData.setVersion(1);
                reportData.setLinkedReportId(report.getId());
                // Both lists are copied because dimMemList and targetTplDimList are shared
                // buffers.
                reportData.setDimList(new ArrayList<>(targetTplDimList));
                reportData.setDimValList(new ArrayList<>(findBean.getMemberIdList()));
                reportData.setReportPeriodId(report.getPeriodMemberList().get(0).getId());
                reportData.setMainTable(report.getTemplate().isMainTable());
                reportData.setAmountUnit(report.getTemplate().getAmountUnit());
                reportData.setBigDecimalValueOrDefault(BigDecimal.ZERO);
                reportData.setPlanAmt(BigDecimal.ZERO);
                reportData.setActAmt(BigDecimal.ZERO);
                reportData.setLockAmt(BigDecimal.ZERO);
                reportData.setOffsetAmt(BigDecimal.ZERO);
                reportData.setReportPlanAmt(BigDecimal.ZERO);
                reportData.setOriginalPlanAmt(BigDecimal.ZERO);

                // Adding the row to its node means a later lookup of the same combination finds
                // data and is skipped.
                treeNode.addData(reportData);
                newReportDataList.add(reportData);
            }
        }
        report.getReportDataList().addAll(newReportDataList);
        // Ids are assigned over the whole data list, which includes rows from the cells, rolling
        // rows and placeholders.
        batchSetReportDataId(report.getReportDataList());
    }

    /**
     * 批量设置报表数据ID
     * @param reportDataList     报表数据集合
     */
    private void batchSetReportDataId(List<ReportData> reportDataList) {
        // 批量设置单据ID
        long count = reportDataList.stream().filter(reportData -> reportData.getId() == null).count();
        Deque<Long> idQueue = new LinkedList<>();
        if (count > 0) {
            long[] idArr = DB.genGlobalLongIds((int) count);
            for (long id : idArr) {
                idQueue.offer(id);
            }
        }
        for (ReportData reportData : reportDataList) {
            if (reportData.getId() == null) {
                reportData.setId(idQueue.poll());
                reportData.setDirty(true);
            }
        }
    }

    /**
     * 加载滚动报表数据，剔除与当前页面维度值一致的数据，
     * 固定表还剔除已存在于索引树中的数据
     * @param report
     * @param system
     * @param pageCalcValList
     * @return
     */
    private List<ReportData> buildRollData(Report report, FundPlanSystem system, List<ReportCalcVal> pageCalcValList) {
        // Loads the persisted rolling data, passing whether the template is FIXED. Rows whose
        // values match the current page on every page dimension are removed. For FIXED templates,
        // rows whose combination already has data in the index tree are removed too, and the tree
        // is cleared afterwards.
        Map<Long, Dimension> dimMap = system.getDimList().stream().collect(Collectors.toMap(Dimension::getId, Function.identity()));
        // 先获取持久化数据
        FpmOperateResult<List<ReportData>> rollDataResult = reportBizService.loadRollReportData(report, system, report.getTemplate().getTemplateType() == TemplateType.FIXED);
        List<ReportData> rollDataList = rollDataResult.getData();
        List<ReportData> needRemoveList = new ArrayList<>(16);
        for (ReportData reportData : rollDataList) {
            boolean needRemove = true;
            // A row is removed only if all page values match. Example: page {org 10, currency 1}
            // removes a row with org 10 and currency 1 but keeps one with currency 2. An empty
            // page value list removes every row.
            for (ReportCalcVal reportCalcVal : pageCalcValList) {
                Long dimensionId = reportCalcVal.getDimensionId();
                Object value = reportCalcVal.getValue();
                if (!reportData.getDimValByDimType(dimMap.get(dimensionId).getDimType(), null).equals(value)) {
                    needRemove = false;
                    break;
                }
            }
            // 将所有需要移除的数据剔除
            if (needRemove) {
                needRemoveList.add(reportData);
            }
        }
        rollDataList.removeAll(needRemoveList);
        // The list is cleared so the FIXED pass below collects only its own removals.
        needRemoveList.clear();

        // 将已经存在于索引树中的报表数据剔除
        if (report.getTemplate().getTemplateType() == TemplateType.FIXED) {
            DimensionIndexTree indexTree = report.getIndexTree(system);
            DimensionInfoBean dimensionInfoBean = new DimensionInfoBean();
            // One info bean is reused for every lookup, with its lists swapped for each row.
            for (ReportData reportData : rollDataList) {
                List<Long> dimIdList = reportData.getDimList().stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());
                List<Object> dimValList = reportData.getDimValList();
                dimensionInfoBean.setDimensionIdList(dimIdList);
                dimensionInfoBean.setMemberIdList(dimValList);
                TreeNode treeNode = indexTree.find(dimensionInfoBean);
                if (treeNode != null && CollectionUtils.isNotEmpty(treeNode.getDataList())) {
                    needRemoveList.add(reportData);
                }
            }

            // 处理完后清理索引树
            report.clearIndexTree();
        }
        rollDataList.removeAll(needRemoveList);
        return rollDataList;
    }

    /**
     * 批量更新数据
     * @param manager              缓存管理器
     * @param cellDataSource       缓存数据源
     * @param updateInfoList       需要更新的数据列表
     *
     * @return
     */
    @Override
    public FpmOperateResult<List<Cell>> updateReportData(IReportDataManagerV2 manager,
                                                         CellDataSource cellDataSource,
                                                         List<CellDataUpdateInfo> updateInfoList) {
        // The manager applies the updates to the data source and then reports which cells need
        // refreshing on screen.
        manager.updateCellData(updateInfoList, cellDataSource);
        return FpmOperateResult.success(manager.getNeedUpdateValList());
    }


    /**
     * 复制数据，对于特殊字段单独处理
     * @param manager 数据管理器
     * @param cellDataSource 缓存数据源
     * @param copyDataInfoList 复制数据信息列表
     *
     * @return
     */
    @Override
    public FpmOperateResult<List<Cell>> copyDataHandle(IReportDataManagerV2 manager, CellDataSource cellDataSource, List<CopyDataInfo> copyDataInfoList) {

        // An empty paste or a FIXED template returns success with an empty list and changes
        // nothing.
        if (CollectionUtils.isEmpty(copyDataInfoList) || manager.getReportTemplate().getTemplateType() == TemplateType.FIXED) {
            return FpmOperateResult.success(new ArrayList<>(1));
        }
        // 处理前先将空值转成空字符串
        copyDataInfoList.stream().forEach(item -> {
            if (item.getVal() == null) {
                item.setVal("");
            }
        });
        CacheCellMeta meta = cellDataSource.getMeta();
        // Pasted values indexed by column and then row; each lookup below is
        // colAndRowCopyDataMap.get(col).get(row).
        Map<Integer, Map<Integer, List<CopyDataInfo>>> colAndRowCopyDataMap = copyDataInfoList.stream().collect(Collectors.groupingBy(CopyDataInfo::getCol,
                Collectors.groupingBy(CopyDataInfo::getRow)));

        List<Cell> needHandleDataList = new ArrayList<>(copyDataInfoList.size());
        copyDataInfoList.stream().forEach(item -> {
            needHandleDataList.add(cellDataSource.getCell(item.getRow(), item.getCol()));
        });
        List<CellDataUpdateInfo> updateInfoList = new ArrayList<>(needHandleDataList.size());
        FundPlanSystem system = manager.getSystem();
        // getId is called on both detail dimensions below, so the system must define both the
        // counterparty name and counterparty type dimensions.
        Dimension opNameDim = system.getDetailDimensionByDetailType(DetailDimType.COUNTERPARTY_NAME);
        Dimension opTypeDim =  system.getDetailDimensionByDetailType(DetailDimType.CONNTERPARTY_TYPE);
        List<ReportCalcVal> colDimValList = meta.getColDimTree().getRoot().getAllChildren().stream()
                .map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
        Optional<ReportCalcVal> opNameOptional = colDimValList.stream().filter(item -> opNameDim.getId().equals(item.getDimensionId())).findFirst();
        Optional<ReportCalcVal> opTypeOptional = colDimValList.stream().filter(item -> opTypeDim.getId().equals(item.getDimensionId())).findFirst();

        // -1 marks a column that is not present in the column header tree.
        int opNameCol = -1;
        if (opNameOptional.isPresent()) {
            ReportCalcVal reportCalcVal = opNameOptional.get();
            opNameCol = reportCalcVal.getCol();
        }
        int opTypeColTep = -1;
        ReportCalcVal opTypeCalcVal = null;
        if (opTypeOptional.isPresent()) {
            opTypeCalcVal = opTypeOptional.get();
            opTypeColTep = opTypeCalcVal.getCol();
        }
        // 处理对象名称与对象类型组合场景
        int opTypeCol = opTypeColTep;
        List<Cell> opTypeDataList = needHandleDataList.stream().filter(item -> item.getCellType()
                == CellTypeEnum.MUTITYPEWIDGET && item.getCol() == opTypeCol)
                .collect(Collectors.toList());
        // Each pasted counterparty type cell has its trimmed text looked up in the type column's
        // map. If a key is found, the type cell takes it and the name cell's widget value is set
        // to the key. If not, both the type cell and the name cell are set to null. Example:
        // "Customer" missing from the map clears both cells.
        for (Cell reportCalcVal : opTypeDataList) {
            int row = reportCalcVal.getRow();
            int col = reportCalcVal.getCol();
            if (opTypeCalcVal == null) {
                continue;
            }
            ReportValueType valueType = opTypeCalcVal.getValueType();
            Map<String, Object> extMap = (Map<String, Object>) valueType.getValue();
            Map<Integer, List<CopyDataInfo>> colDataMap = colAndRowCopyDataMap.get(col);
            List<CopyDataInfo> copyDataInfoS = colDataMap.get(row);
            if (CollectionUtils.isNotEmpty(copyDataInfoS)) {
                CopyDataInfo copyDataInfo = copyDataInfoS.get(0);
                String copyDataVal = copyDataInfo.getVal().toString().trim();
                Object key = extMap.get(copyDataVal);
                Object newVal = key;
                if (Objects.isNull(key)) {
                    newVal = null;
                    if (opNameCol >= 0) {
                        CacheCell cell = cellDataSource.getCell(copyDataInfo.getRow(), opNameCol);
                        CellDataUpdateInfo cellDataUpdateInfo = new CellDataUpdateInfo(cell.getRow(), cell.getCol(), null);
                        updateInfoList.add(cellDataUpdateInfo);
                    }
                } else if (opNameCol >= 0) {
                    CacheCell cell = cellDataSource.getCell(copyDataInfo.getRow(), opNameCol);
                    // The name cell is changed directly on the cached cell rather than through the
                    // update list.
                    cell.setWidgetValue(key);
                }
                CellDataUpdateInfo cellDataUpdateInfo = new CellDataUpdateInfo(row, col, newVal);
                updateInfoList.add(cellDataUpdateInfo);
            }
        }
        // 处理F7业务实体场景
        List<Cell> f7DataList = needHandleDataList.stream().filter(item -> item.getCellType()
                == CellTypeEnum.F7WIDGET && !StringUtils.isEmpty(item.getWidgetValue()))
                .collect(Collectors.toList());
        // 按列处理
        Map<Integer, List<Cell>> f7ColMap = f7DataList.stream().collect(Collectors.groupingBy(item -> item.getCol()));
        Iterator<Map.Entry<Integer, List<Cell>>> iterator = f7ColMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, List<Cell>> next = iterator.next();
            List<Cell> currDataList = next.getValue();
            // 组装F7类型
            Map<Object, List<Cell>> f7TypeColMap = currDataList.stream().collect(Collectors.groupingBy(item -> item.getWidgetValue()));
            Iterator<Map.Entry<Object, List<Cell>>> f7TypeIt = f7TypeColMap.entrySet().iterator();
            while (f7TypeIt.hasNext()) {
                Map.Entry<Object, List<Cell>> f7TypeNext = f7TypeIt.next();
                String f7EntityType = f7TypeNext.getKey().toString();
                currDataList = f7TypeNext.getValue();
                Cell firstData = currDataList.get(0);
                // 收集所有名称数据
                Set<String> nameSet = new HashSet<>(16);
                currDataList.stream().forEach(item -> {
                    Map<Integer, List<CopyDataInfo>>  copyDataColMap =  colAndRowCopyDataMap.get(item.getCol());
                    List<CopyDataInfo> copyDataInfoS = copyDataColMap.get(item.getRow());
                    nameSet.addAll(copyDataInfoS.stream().map(o -> o.getVal().toString().trim())
                            .collect(Collectors.toSet()));
                });
                // The filter is built from the template and column dimensions for the first cell
                // of the group, with no name condition.
                List<QFilter> filter = getF7Filter(system, manager.getReportTemplate(), colDimValList, (CacheCell) firstData, null);
                BasedataEntityType basedataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(f7EntityType);
                String nameProperty = basedataEntityType.getNameProperty();
                if (StringUtils.isEmpty(nameProperty)) {
                    // An entity type without a name property is skipped, and its cells receive no
                    // update.
                    continue;
                }
                QFilter nameQFilter = new QFilter(nameProperty, "in", nameSet);
                filter.add(nameQFilter);
                // The "in" condition uses the entity's name property, while the result map is
                // keyed by the selected "name" field.
                DynamicObjectCollection dbDataColl = QueryServiceHelper.query(f7EntityType,
                        "id,name",
                        filter.toArray(new QFilter[0]));
                // When several records share a name, the first one returned is kept.
                Map<String, DynamicObject> nameAndIdMap = dbDataColl.stream().collect(Collectors.toMap(item -> item.getString("name"), Function.identity(), (k1, k2) -> k1));
                currDataList.stream().forEach(item -> {
                    Map<Integer, List<CopyDataInfo>>  copyDataRowMap =  colAndRowCopyDataMap.get(item.getCol());
                    List<CopyDataInfo> copyDataInfoS = copyDataRowMap.get(item.getRow());
                    String val = copyDataInfoS.get(0).getVal().toString();
                    val = val.trim();
                    // A name with no matching record sets the cell to null instead of keeping the
                    // pasted text.
                    DynamicObject dbData = nameAndIdMap.get(val);
                    CellDataUpdateInfo cellDataUpdateInfo = null;
                    if (dbData != null) {
                        cellDataUpdateInfo = new CellDataUpdateInfo(item.getRow(), item.getCol(), dbData.getLong("id"));
                    } else {
                        cellDataUpdateInfo = new CellDataUpdateInfo(item.getRow(), item.getCol(), null);
                    }
                    updateInfoList.add(cellDataUpdateInfo);
                });
            }
        }

        // 复制是，若存在无类型的F7单元格
        List<Cell> f7NoTypeDataList = needHandleDataList.stream().filter(item -> item.getCellType()
                == CellTypeEnum.F7WIDGET && StringUtils.isEmpty(item.getWidgetValue()))
                .collect(Collectors.toList());
        // F7 cells without an entity type are sent back with their current cell value.
        for (Cell reportCalcVal : f7NoTypeDataList) {
            CellDataUpdateInfo cellDataUpdateInfo = new CellDataUpdateInfo(reportCalcVal.getRow(), reportCalcVal.getCol(), reportCalcVal.getValue());
            updateInfoList.add(cellDataUpdateInfo);
        }

        // 枚举值数据处理，需要校验枚举值是否存在
        List<Cell> enumDataList = needHandleDataList.stream().filter(item -> item.getCellType()
                == CellTypeEnum.DOWNBOXWIDGET).collect(Collectors.toList());

        // 按列处理
        Map<Integer, List<Cell>> enumDataColMap = enumDataList.stream().collect(Collectors.groupingBy(item -> item.getCol()));
        // The widget value of the first cell in each dropdown column is used as the map of allowed
        // values for the whole column. The pasted text is matched exactly, without trimming.
        // Example: "01" present as a key is kept, while "1" absent becomes null.
        Iterator<Map.Entry<Integer, List<Cell>>> enumDataColMapIterator = enumDataColMap.entrySet().iterator();
        while (enumDataColMapIterator.hasNext()) {
            Map.Entry<Integer, List<Cell>> next = enumDataColMapIterator.next();
            List<Cell> currColDataList = next.getValue();
            Cell firstData = currColDataList.get(0);
            Map<String, String> enumValueMap = (Map<String, String>) firstData.getWidgetValue();
            currColDataList.stream().forEach(item -> {
                Map<Integer, List<CopyDataInfo>> copyDataRowMap = colAndRowCopyDataMap.get(item.getCol());
                List<CopyDataInfo> copyDataInfoS = copyDataRowMap.get(item.getRow());
                String val = copyDataInfoS.get(0).getVal().toString();
                CellDataUpdateInfo cellDataUpdateInfo = null;
                if (enumValueMap.containsKey(val)) {
                    cellDataUpdateInfo = new CellDataUpdateInfo(item.getRow(), item.getCol(), val);
                } else {
                    cellDataUpdateInfo = new CellDataUpdateInfo(item.getRow(), item.getCol(), null);
                }
                updateInfoList.add(cellDataUpdateInfo);
            });
        }
        // Every change collected above goes to the manager in one call, so the returned cells
        // cover all of them.
        manager.updateCellData(updateInfoList, cellDataSource);

        return FpmOperateResult.success(manager.getNeedUpdateValList());
    }

    /**
     * 获取F7单元格过滤条件
     * @param manager            缓存管理器
     * @param dataSource         缓存数据源
     * @param row                行
     * @param col                列
     * @param name               名称
     * @return F7过滤条件列表
     */
    @Override
    public FpmOperateResult<List<QFilter>> getF7Filter(IReportDataManagerV2 manager, CellDataSource dataSource,
                                                       int row, int col, String name) {
        // Resolves the cell and the calc values of its column header and returns the filters built
        // by the private getF7Filter.
        FundPlanSystem system = manager.getSystem();
        ReportTemplate reportTemplate = manager.getReportTemplate();
        CacheCell cell = dataSource.getCell(row, col);
        CacheCellMeta meta = dataSource.getMeta();
        ReportCalcTree colDimTree = meta.getColDimTree();
        List<ReportCalcVal> dimCalcValList = colDimTree.getDimCalcValList(col, 0);
        return FpmOperateResult.success(getF7Filter(system, reportTemplate, dimCalcValList, cell, name));
    }

    /**
     * 审核
     * @param manager
     * @param cellDataSource
     * @return
     */
    @Override
    public FpmOperateResult<IReportDataManagerV2> audit(IReportDataManagerV2 manager, CellDataSource cellDataSource) {

        // Runs the "audit" operation on the report id with default options and returns the same
        // manager.
        try (IFpmTraceSpan auditSpan = IFpmTracer.getInstance().createSpan(String.format("%s-%s",
                ReportManageService.class.getSimpleName(), "audit"))) {

            TmcOperateServiceHelper.execOperate("audit",
                    "fpm_report",
                    new Object[]{manager.getReportId()},
                    OperateOption.create());
            return FpmOperateResult.success(manager);
        }
    }

    /**
     * 反审核
     * @param manager            缓存管理器
     * @param cellDataSource     缓存数据源
     * @return 反审核结果
     */
    @Override
    public FpmOperateResult<IReportDataManagerV2> unAudit(IReportDataManagerV2 manager, CellDataSource cellDataSource) {

        // Runs "unaudit" with ReportOpType OP in the option variables and returns the same
        // manager.
        try (IFpmTraceSpan unAuditSpan = IFpmTracer.getInstance().createSpan(String.format("%s-%s",
                ReportManageService.class.getSimpleName(), "unAudit"))) {

            unAuditSpan.addTag("De-approve - de-approve report");
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("ReportOpType", ReportOpType.OP.getNumber());
            TmcOperateServiceHelper.execOperate("unaudit",
                    "fpm_report",
                    new Object[]{manager.getReportId()},
                    operateOption);
            return FpmOperateResult.success(manager);
        }
    }

    /**
     * 提交
     * @param manager            缓存管理器
     * @param dataSource         缓存数据源
     * @return 提交结果
     */
    @Override
    public FpmOperateResult<Boolean> submit(IReportDataManagerV2 manager, CellDataSource dataSource) {

        // Submission saves first, with the main-report lock check, and stops on a failed save. It
        // then clears the dirty cells and runs "submitop" with ReportOpType OP. The submit
        // operation therefore never runs on unsaved cache data.
        try (IFpmTraceSpan submitSpan = IFpmTracer.getInstance().createSpan(String.format("%s-%s",
                ReportManageService.class.getSimpleName(), "submit"))) {

            // 加载报表数据
            submitSpan.addTag("Report submission - time consuming to load report data");
            // The report is loaded with all dimensions and given the manager's template, the same
            // preparation as the public save.
            Report report = reportRep.loadReportWithAllDimension(manager.getReportId());
            ReportTemplate reportTemplate = manager.getReportTemplate();
            report.setTemplate(reportTemplate);

            submitSpan.addTag("saveReport-loadCache");
            FundPlanSystem system = manager.getSystem();

            FpmOperateResult<Boolean> saveResult = saveReportWithLock(manager, system, report, dataSource);
            if (!saveResult.isSuccess()) {
                return FpmOperateResult.error(saveResult.getMessageList());
            }

            submitSpan.addTag("saveReport-updateCell");
            // 保存后执行操作
            dataSource.updateCellAndClearDirty(dataSource.getAllCell());
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("ReportOpType", ReportOpType.OP.getNumber());
            submitSpan.addTag("Report submission - report submission takes time");
            TmcOperateServiceHelper.execOperate("submitop",
                    "fpm_report",
                    new Object[]{manager.getReportId()},
                    operateOption);
            return FpmOperateResult.success(true);
        }
    }

    /**
     * 撤销提交
     * @param manager            缓存管理器
     * @param cellDataSource     缓存数据源
     * @return
     */
    @Override
    public FpmOperateResult<IReportDataManagerV2> unSubmit(IReportDataManagerV2 manager, CellDataSource cellDataSource) {

        // Runs "unsubmit" with ReportOpType SERVICE, unlike submit and unAudit, which pass OP; no
        // trace span is opened here.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ReportOpType", ReportOpType.SERVICE.getNumber());
        TmcOperateServiceHelper.execOperate("unsubmit",
                "fpm_report",
                new Object[]{manager.getReportId()},
                operateOption);
        return FpmOperateResult.success(manager);
    }

    @Override
    public FpmOperateResult<Void> closeReportPlan(IReportDataManagerV2 manager) {

        // Returns success without touching the manager.
        return FpmOperateResult.success();
    }

    /**
     * 删除指定行
     * @param manager            缓存管理器
     * @param dataSource         缓存数据源
     * @param event              事件，参数为待删除的行号
     * @return 删除结果
     */
    @Override
    public FpmOperateResult<List<Cell>> deleteRows(IReportDataManagerV2 manager, CellDataSource dataSource, AskExecuteEvent event) {

        // The event parameters are a list of row indexes. Nulls and row 0 are dropped and the rest
        // sorted; an empty result returns success with an empty list. Rows past the detail
        // template's limit or inside the header and total area are rejected with a message. For
        // the other rows every cached cell is set to null and its data id recorded on the data
        // source for deletion.
        FpmOperateResult<List<Cell>> result = FpmOperateResult.success();
        List<Integer> rows = ((List<Integer>) event.getParams()).stream()
                .filter(Objects::nonNull)
                .filter(o -> o != 0)
                .sorted()
                .collect(Collectors.toList());
        List<Cell> updateCells = new ArrayList<>(10);
        if (rows.size() == 0) {
            result.setData(updateCells);
            return result;
        }
        Integer maxLineCount = manager.getReportTemplate().getMaxLineCount();
        Integer totalRow = manager.getReportTemplate().getTotalRow();
        // Rows above maxLineCount + totalRow are rejected, and the message shows index + 1.
        // Example: max 100 and total 1 reject row 102, shown as 103.
        List<Integer> rowsGTMaxRow = rows.stream().filter(index -> index > maxLineCount + totalRow).map(integer -> integer + 1).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(rowsGTMaxRow)) {
            String moreThanMaxLines = rowsGTMaxRow.stream().map(Object::toString).collect(Collectors.joining("、"));
            String errorMessage = String.format(ResManager.loadKDString("待删除的第%1$s行大于明细表模板设置的最大行数：%2$s，请确认后再操作",
                    "ReportManageService_1", "tmc-fpm-business"), moreThanMaxLines,
                    maxLineCount);
            return FpmOperateResult.error(errorMessage);
        }
        CacheCellMeta meta = dataSource.getMeta();
        List<ReportCalcVal> colDimList = meta.getColDimTree().getRoot()
                .getAllChildren().stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
        // The last column-header row is the highest row among the column header calc values; get()
        // needs at least one header node.
        Integer startRow = colDimList.stream().map(ReportCalcVal::getRow).max(Integer::compareTo).get();
        // Rows at or above startRow + totalRow are header or total rows. Example: startRow 2 and
        // totalRow 1 reject rows up to 3.
        List<Integer> rowsLTTotalTow = rows.stream().filter(index -> index <= totalRow + startRow).map(integer -> integer + 1).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(rowsLTTotalTow)) {
            String ltLines = rowsLTTotalTow.stream().map(Object::toString).collect(Collectors.joining("、"));
            String errorMessage = String.format(ResManager.loadKDString("待删除的第%1$s行为合计行，请确认后再操作",
                    "ReportManageService_2", "tmc-fpm-business"), ltLines);
            return FpmOperateResult.error(errorMessage);
        }
        List<CacheCell> allCell = dataSource.getAllCell();
        // 按照行号分类
        Map<Integer, List<CacheCell>> rowMap = allCell.stream().collect(Collectors.groupingBy(CacheCell::getRow));

        List<CellDataUpdateInfo> updateCellDataList = new ArrayList<>(16);
        // 待删除的ID
        List<Long> deleteDataIdList = new ArrayList<>();

        // Rows without cached cells are skipped silently.
        for (Integer deleteRow : rows) {
            List<CacheCell> cols = rowMap.get(deleteRow);
            if (cols != null) {
                for (CacheCell cell : cols) {
                    if (cell.getDataId() != null) {
                        deleteDataIdList.add((Long) cell.getDataId());
                    }
                    updateCellDataList.add(new CellDataUpdateInfo(cell.getRow(), cell.getCol(), null));
                }
            }
        }
        // Data ids are registered on the data source only when there are any.
        if (deleteDataIdList.size() > 0) {
            dataSource.addDeletedDataIdList(deleteDataIdList);
        }
        manager.updateCellData(updateCellDataList, dataSource);
        result.setData(manager.getNeedUpdateValList());
        return result;
    }

    /**
     * 智能取数
     * @param manager            缓存管理器
     * @param dataSource         缓存数据源
     * @param isSyncPlanAmt      是否计算计划金额相关指标
     * @return 智能取数结果
     */
    @Override
    public FpmOperateResult<IReportDataManagerV2> smartGetVal(IReportDataManagerV2 manager, CellDataSource dataSource, boolean isSyncPlanAmt) {

        // Smart fetch needs an active plan match rule for "fpm_inoutcollect" in the system. The
        // cache is saved first, then the business service fetches values into the report. The
        // report is reloaded, and the calc model is rebuilt for the page currently displayed. Any
        // failure returns its messages and leaves the manager's model unchanged.
        FundPlanSystem system = manager.getSystem();
        ReportTemplate reportTemplate = manager.getReportTemplate();
        BillMatchRule billMatchRule = controlRepository.loadPlanMatchRule("fpm_inoutcollect",
                system.getId());
        if (billMatchRule == null) {
            return FpmOperateResult
                    .error(ResManager.loadKDString(
                            "执行失败，体系下无可用状态的计划编制业务取数规则，请检查相关配置",
                            "ReportManageService_3", "tmc-fpm-business"));
        }

        List<TemplateDim> templateDimList = reportTemplate.getAllTemplateDim();
        // This path uses the plain loadReport form, not the all-dimension form used by save and
        // submit.
        Report report = reportRep.loadReport(manager.getReportId());
        FpmOperateResult<Boolean> saveResult = saveReport(manager, system, report, dataSource);
        if (!saveResult.isSuccess()) {
            return FpmOperateResult.error(saveResult.getMessageList());
        }
        FpmOperateResult<Report> smartGetValResult = reportBizService.smartGetVal(billMatchRule, report, system,
                templateDimList, isSyncPlanAmt);
        if (!smartGetValResult.isSuccess()) {
            return FpmOperateResult.error(smartGetValResult.getMessageList());
        }

        FpmOperateResult<Report> reportFpmOperateResult = reportBizService.loadReport(manager.getReportId());
        if (!reportFpmOperateResult.isSuccess()) {
            return FpmOperateResult.error(reportFpmOperateResult.getMessageList());
        }
        report = reportFpmOperateResult.getData();
        // 保存后执行计算，重新setCurrCalcModel
        // 记录当前的页面维度
        List<Long> pageDimS = dataSource.getMeta().getPageCalcValList().stream()
                .map(item -> (Long) item.getValue()).collect(Collectors.toList());
        // The reloaded report is marked SAVE in memory before the model is built.
        // loadReportCalcModelByPageDim treats a stored SAVE status as a reason to save the cache
        // before rebuilding.
        report.setProcessStatus(ReportProcessStatus.SAVE);
        IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getReportExecutor(manager.getSystem(),
                report, pageDimS);
        ReportModel reportModel = new ReportModel();
        reportExecutor.executeAction(reportModel);
        // 重新设置公式计算管理器
        manager.setCurrCalcModel(reportModel.getReportCalcModelList().get(0));
        manager.updateFormulaManager();
        return FpmOperateResult.success(manager);
    }

    // Builds F7 filters for a cell's column. They apply only when the column list is not empty and
    // exactly one column calc value lies in the cell's column. For a main dimension, ids are
    // limited to the member scope, with a special case for periods, and the system and dimension
    // type are fixed. For a detail dimension, only bank category and business partner F7 cells get
    // enable = "1". A non-empty name always adds a like condition.
    private List<QFilter> getF7Filter(FundPlanSystem system, ReportTemplate template, List<ReportCalcVal> colDimValList,
                                      CacheCell cell, String name) {
        List<QFilter> qFilterList = new ArrayList<>();
        List<ReportCalcVal> currColDimList = colDimValList.stream()
                .filter(item -> cell.getCol() == item.getCol())
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(colDimValList) && currColDimList.size() == 1) {
            ReportCalcVal currCol = currColDimList.get(0);
            List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
            TemplateDim currColTemplateDim = allTemplateDim.stream()
                    .filter(item -> item.getDimensionId().equals(currCol.getDimensionId())).findFirst().get();
            if (DimensionType.DETAILDIM != currColTemplateDim.getDimType()) {
                DimensionType dimType = currColTemplateDim.getDimType();
                List<Long> memberScope = currColTemplateDim.getMemberScope();
                // 将期间维度作为特殊处理
                if (DimensionType.PERIOD == dimType) {
                    List<Long> finalPeriodMemberScope = memberScope;
                    Dimension orgPeriodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
                    List<DimMember> periodMemberList = orgPeriodDim.getAllDimMemberList().stream()
                            .filter(item -> memberScope.contains(item.getId()))
                            .map(item -> (PeriodMember) item)
                            .sorted(Comparator.comparing(PeriodMember::getStartDate))
                            .collect(Collectors.toList());

                    // get(0) requires at least one member of the system's period dimension inside
                    // the scope.
                    PeriodMember periodMember = (PeriodMember) periodMemberList.get(0);
                    Long periodTypeId = periodMember.getPeriodTypeId();
                    Optional<TemplateReportType> templateReportTypeOptional = template.getReportTypeList()
                            .stream().filter(item -> periodTypeId.equals(item.getReportTypeId())).findFirst();
                    List<Long> rollMemberIdList = Collections.emptyList();
                    if (templateReportTypeOptional.isPresent() && !templateReportTypeOptional.get().isRollContainsDetail()) {
                        // 说明该报表类型下，滚动期间不包含明细期间
                        rollMemberIdList = periodMemberList.subList(1, periodMemberList.size())
                                .stream().map(DimMember::getId).collect(Collectors.toList());
                        periodMemberList = Collections.singletonList(periodMember);
                    }

                    // 再获取所有的子级
                    List<DimMember> childMemberList = periodMemberList.stream()
                            .map(DimMember::getAllChildMember)
                            .filter(Objects::nonNull)
                            .flatMap(Collection::stream).collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(childMemberList)) {
                        finalPeriodMemberScope = childMemberList.stream().map(DimMember::getId).collect(Collectors.toList());
                    }
                    // 补充上滚动期间
                    if (CollectionUtils.isNotEmpty(rollMemberIdList)) {
                        finalPeriodMemberScope.addAll(rollMemberIdList);
                    }
                    qFilterList.add(new QFilter("id", "in", finalPeriodMemberScope));
                } else {
                    qFilterList.add(new QFilter("id", "in", memberScope));
                }

                // Main-dimension members are limited to the template's system and to this
                // dimension type number.
                qFilterList.add(new QFilter("bodysystem", "=", template.getSystemId()));
                qFilterList.add(new QFilter("dimtype", "=", dimType.getNumber()));
            } else {
                // 银行类别和业务伙伴类型的F7单元格只取启用的数据
                CellTypeEnum cellType = cell.getCellType();
                if (cellType == CellTypeEnum.F7WIDGET
                        && (currColTemplateDim.getDetailDimType() == DetailDimType.BANK_CATE
                        || currColTemplateDim.getDetailDimType() == DetailDimType.BUSINESS_PARTNER)) {
                    qFilterList.add(new QFilter("enable", "=", "1"));
                }
            }
        }
        if (EmptyUtil.isNotEmpty(name)) {
            // The name matches anywhere in the value, with wildcards on both sides.
            qFilterList.add(new QFilter("name", "like", "%" + name + "%"));
        }
        return qFilterList;
    }
}
