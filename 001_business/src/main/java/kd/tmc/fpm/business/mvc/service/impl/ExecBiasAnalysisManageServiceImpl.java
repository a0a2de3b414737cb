/*
 * Loads, edits, saves and deletes execution-bias analysis reports for a spreadsheet page, with the
 * biz services doing persistence and ReportDataManagerFactoryV2 building the IReportDataManagerV2
 * that the page works through. The load methods need both a FundPlanSystem and a Report before the
 * factory can map dimension trees. They get them system-first or report-first depending on which
 * id the caller has. save and delete reload the analysis by id and use its standalone report, or
 * else its first summary-plan report. Any biz result that is not successful is returned as an
 * error result carrying the same message list.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.execbiasanalys.ExecBiasAnalys;
import kd.tmc.fpm.business.domain.model.report.MetricHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.service.IExecBiasAnalysBizService;
import kd.tmc.fpm.business.mvc.service.IExecBiasAnalysisManageService;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.spread.datamanager.CellDataUpdateInfo;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.ReportDataManagerFactoryV2;
import kd.tmc.fpm.business.spread.datamanager.ReportDataReceiverFactory;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;
import kd.tmc.fpm.business.spread.generator.executor.ReportDataProcessExecutorFactory;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.spread.widget.core.Cell;

public class ExecBiasAnalysisManageServiceImpl implements IExecBiasAnalysisManageService {

    private static Log logger = LogFactory.getLog(ExecBiasAnalysisManageServiceImpl.class);

    private IDimensionRepository dimensionRepository;
    private IExecBiasAnalysBizService execBiasAnalysisBizService;
    private ISumPlanBizService sumPlanBizService;
    /**
     * A second DimensionRepository instance, read only by loadSumReport; the other load paths use
     * dimensionRepository.
     */
    private IDimensionRepository dimRepo;

    /**
     * Every collaborator is created directly here, so each service instance has its own
     * repositories and biz services.
     */
    public ExecBiasAnalysisManageServiceImpl() {
        this.dimensionRepository = new DimensionRepository();
        this.execBiasAnalysisBizService = new ExecBiasAnalysBizServiceImpl();
        this.sumPlanBizService = new SumPlanBizServiceImpl();
        dimRepo = new DimensionRepository();
    }

    @Override
    public FpmOperateResult<IReportDataManagerV2> save(IReportDataManagerV2 dataManager, CellDataSource dataSource, Long id) {

        //获取报告
        FpmOperateResult<ExecBiasAnalys> execBiasAnalysOperateResult = execBiasAnalysisBizService.load(id);
        ExecBiasAnalys oldExecBiasAnalys = execBiasAnalysOperateResult.getData();
        // An analysis with no standalone report falls back to the first summary-plan report; if
        // that list is empty, get(0) throws IndexOutOfBoundsException.
        Report report = EmptyUtil.isEmpty(oldExecBiasAnalys.getReport()) ? oldExecBiasAnalys.getSumPlanReportList().get(0) : oldExecBiasAnalys.getReport();
        // Summary-plan reports are returned untouched: page data is neither written back to the
        // report nor saved.
        if (report.getReportPlanType() == ReportPlanType.SUMPLAN){
            return FpmOperateResult.success(dataManager);
        }
        //将页面数据转换为报表数据
        dataManager.reverseDataToReportDataReceiver(dataSource, ReportDataReceiverFactory.createReportDataReceiver(report));
        //保存辅助报表数据
        execBiasAnalysisBizService.saveAuxReportData(report);

        // The same manager is returned, so the caller keeps its page state after the auxiliary
        // data has been written.
        return FpmOperateResult.success(dataManager);
    }

    @Override
    public FpmOperateResult<Void> closeExecBiasAnalysReport(IReportDataManagerV2 dataManager) {
        // Closing does no cleanup and always reports success; the manager is left as it was.
        return FpmOperateResult.success();
    }


    @Override
    public FpmOperateResult<IReportDataManagerV2> loadReport(Long reportId, Long systemId, IFpmPageCacheService cacheService) {
        // The span is named after ReportManageService. try-with-resources closes it on every exit,
        // including the early error return.
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(ReportManageService.class.getSimpleName())) {
            //加载系统维度
            span.addTag("Loading system");
            FundPlanSystem system = dimensionRepository.loadSystem(systemId);
            //加载报告
            span.addTag("loadReport");
            // A null metric header is passed, unlike the metric-header overload and
            // loadReportCalcModelByMetricHeader.
            FpmOperateResult<Report> reportFpmOperateResult = execBiasAnalysisBizService.loadReport(reportId,system,null);
            if (!reportFpmOperateResult.isSuccess()) {
                return FpmOperateResult.error(reportFpmOperateResult.getMessageList());
            }
            Report report = reportFpmOperateResult.getData();
            span.addTag("Loading manager");
            //获取数据管理器，映射维度树
            ReportDataManagerV2 manager = ReportDataManagerFactoryV2.getExecBiasAnalysisDataManager(system, report, cacheService);
            return FpmOperateResult.success(manager);
        }
    }

    /**
     * Here only the report id is known, so the report is loaded first and the system is resolved
     * from report.getSystemId().
     */
    @Override
    public FpmOperateResult<IReportDataManagerV2> loadReport(Long reportId, IFpmPageCacheService cacheService,MetricHeader metricHeader) {
        //加载报告
        FpmOperateResult<Report> reportFpmOperateResult = execBiasAnalysisBizService.loadReport(reportId,metricHeader);
        if (!reportFpmOperateResult.isSuccess()) {
            return FpmOperateResult.error(reportFpmOperateResult.getMessageList());
        }
        Report report = reportFpmOperateResult.getData();
        //加载系统
        FundPlanSystem system = dimensionRepository.loadSystem(report.getSystemId());
        //获取数据管理器，映射维度树
        ReportDataManagerV2 manager = ReportDataManagerFactoryV2.getExecBiasAnalysisDataManager(system, report, cacheService);
        return FpmOperateResult.success(manager);
    }


    @Override
    public FpmOperateResult<IReportDataManagerV2> loadSumReport(Long id, Long systemId, SumPlanHeader sumPlanHeader, IFpmPageCacheService cacheService) {
        // The span is named after SumPlanManageServiceImpl, even though this is the bias-analysis
        // service.
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(SumPlanManageServiceImpl.class.getSimpleName())) {
            //加载系统维度
            span.addTag("load sumPlanReport step1: load system");
            FundPlanSystem system = dimRepo.loadSystem(systemId);
            //加载SumPlanRecord
            span.addTag("load sumPlanReport step2: load SumPlanRecord");
            // sumPlanBizService uses sumPlanHeader to pick which part of the record is loaded.
            FpmOperateResult<SumPlanRecord> load = sumPlanBizService.load(id, system,sumPlanHeader);
            if (!load.isSuccess()) {
                return FpmOperateResult.error(load.getMessageList());
            }
            //获取第一个汇总方案报表
            SumPlanReport sumPlanReport = load.getData().getSumPlanReportList().get(0);
            //获取数据管理器，映射维度树
            span.addTag("load  step3: transfer");
            // Only the first summary-plan report of the record is shown, restricted to the page
            // dimension members in the header.
            IReportDataManagerV2 manager = ReportDataManagerFactoryV2.getSumReportDataManager(system, sumPlanReport,sumPlanHeader.getPageDimMemberIds(), cacheService);
            return FpmOperateResult.success(manager);
        }
    }

    @Override
    public FpmOperateResult<List<Cell>> updateReportData(IReportDataManagerV2 manager, CellDataSource cellDataSource, List<CellDataUpdateInfo> cellDataUpdateInfoList) {
        // The update must run before getNeedUpdateValList, which returns the cells that this
        // update left needing a refresh on the page.
        manager.updateCellData(cellDataUpdateInfoList, cellDataSource);
        return FpmOperateResult.success(manager.getNeedUpdateValList());
    }


    @Override
    public FpmOperateResult<IReportDataManagerV2> submit(IReportDataManagerV2 manager, CellDataSource dataSource, Long id) {
        // Submitting has no separate logic; it follows save exactly, including the summary-plan
        // skip.
        return this.save(manager, dataSource,id);
    }

    @Override
    public FpmOperateResult<IReportDataManagerV2> delete(IReportDataManagerV2 dataManager, CellDataSource dataSource, Long id) {
        //获取报告
        FpmOperateResult<ExecBiasAnalys> execBiasAnalysOperateResult = execBiasAnalysisBizService.load(id);
        ExecBiasAnalys oldExecBiasAnalys = execBiasAnalysOperateResult.getData();
        // The report is chosen by the same rule as save, but unlike save there is no summary-plan
        // skip here, so those reports are deleted too.
        Report report = EmptyUtil.isEmpty(oldExecBiasAnalys.getReport()) ? oldExecBiasAnalys.getSumPlanReportList().get(0) : oldExecBiasAnalys.getReport();
        //删除报告
        execBiasAnalysisBizService.delete(report);

        return FpmOperateResult.success(dataManager);
    }

    @Override
    public FpmOperateResult<ReportCalcModel> loadReportCalcModelByMetricHeader(IReportDataManagerV2 manager, List<Long> pageDimS, CellDataSource dataSource, MetricHeader metricHeader) {
        //加载系统
        FundPlanSystem system = manager.getSystem();
        // The report id and system come from the manager, so this only works on a manager that has
        // already been loaded.
        Long reportId = manager.getReportId();
        //加载报告
        FpmOperateResult<Report> reportFpmOperateResult = execBiasAnalysisBizService.loadReport(reportId,system,metricHeader);
        if (!reportFpmOperateResult.isSuccess()) {
            return FpmOperateResult.error(reportFpmOperateResult.getMessageList());
        }
        Report report = reportFpmOperateResult.getData();
        //获取计算引擎
        IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getExecBiasAnalysisExecutor(system, report, null);
        //加载计算模型
        ReportModel reportModel = new ReportModel();
        // executeAction fills reportModel, and only its first calc model is kept, so an empty
        // model list throws here.
        reportExecutor.executeAction(reportModel);
        manager.setCurrCalcModel(reportModel.getReportCalcModelList().get(0));
        // The formula manager is refreshed after the new calc model is set, so formulas resolve
        // against that model rather than the previous one.
        manager.updateFormulaManager();
        return FpmOperateResult.success(manager.getCurrCalcModel());
    }
}
