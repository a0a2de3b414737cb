/*
 * Builds ReportDataManagerV2 instances for report filling, execution bias analysis, plan change
 * adjustment bills and sum plan reports. Every method gets a matching executor from
 * ReportDataProcessExecutorFactory and lets it fill a new ReportModel. It then wraps only that
 * model's first calc model together with the report id, cache service, template and system. The
 * final boolean passed to the manager is true only for saved reports in the first two methods and
 * is always true in the others.
 */
package kd.tmc.fpm.business.spread.datamanager;

import java.util.List;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;
import kd.tmc.fpm.business.spread.generator.executor.ReportDataProcessExecutorFactory;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

public class ReportDataManagerFactoryV2 {

    /**
     * 获取Manager
     * @param system 资金计划体系
     * @param report 实际填报的Report
     * @param cacheService
     * @return
     */
    public static ReportDataManagerV2 getDataManager(FundPlanSystem system, Report report, IFpmPageCacheService cacheService){
        IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getReportExecutor(system,report,0);

        ReportModel reportModel = new ReportModel();
        reportExecutor.executeAction(reportModel);
        // get(0) throws if the executor filled no calc models, and any further calc models are
        // ignored; the flag is true only when the report's process status is SAVE.
        ReportDataManagerV2 manager = new ReportDataManagerV2(report.getId(),cacheService,reportModel.getReportCalcModelList().get(0),
                report.getTemplate(),system, report.getProcessStatus() == ReportProcessStatus.SAVE);
        return manager;
    }

    /**
     * 执行偏差分析的数据管理
     * @param system
     * @param report
     * @param cacheService
     * @return
     */
    public static ReportDataManagerV2 getExecBiasAnalysisDataManager(FundPlanSystem system, Report report, IFpmPageCacheService cacheService){
        IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getExecBiasAnalysisExecutor(system,report,null);

        ReportModel reportModel = new ReportModel();
        reportExecutor.executeAction(reportModel);
        // Same construction as getDataManager, so a report in any status other than SAVE gets
        // false.
        ReportDataManagerV2 manager = new ReportDataManagerV2(report.getId(),cacheService,reportModel.getReportCalcModelList().get(0),
                report.getTemplate(),system, report.getProcessStatus() == ReportProcessStatus.SAVE);
        return manager;
    }

    /**
     * 执行单据调整界面的数据管理
     * @param fundPlanSystem
     * @param planChangeReport
     * @param cacheService
     * @return
     */
    public static ReportDataManagerV2 getAdjustReportDataManagerByPageDim(FundPlanSystem fundPlanSystem , PlanChangeReport planChangeReport, IFpmPageCacheService cacheService ,List<Long> pageDimS){


        // Passes the given page dimension ids to the adjustment executor, unlike
        // getAdjustReportDataManager.
        IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getAdjustBillReportPlanExecExecutor(fundPlanSystem,planChangeReport,pageDimS);

        ReportModel reportModel = new ReportModel();
        reportExecutor.executeAction(reportModel);

        // Plan change reports supply their id through getReportId, and the flag is fixed at true
        // whatever the status.
        ReportDataManagerV2 manager = new ReportDataManagerV2(planChangeReport.getReportId(),cacheService,reportModel.getReportCalcModelList().get(0),
                planChangeReport.getTemplate(),fundPlanSystem, true);
        return manager;


    }

    /**
     * 执行单据调整界面的数据管理
     * @param fundPlanSystem
     * @param planChangeReport
     * @param cacheService
     * @return
     */
    public static ReportDataManagerV2 getAdjustReportDataManager(FundPlanSystem fundPlanSystem , PlanChangeReport planChangeReport, IFpmPageCacheService cacheService){
        // Try-with-resources closes the trace span on every exit, including the return inside it
        // and any exception from the executor or manager.
        try(IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("getAdjustReportDataManager_method")) {
            span.addTag("Bill Report Plan ExecExecutor.");
            IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getAdjustBillReportPlanExecExecutor(fundPlanSystem,planChangeReport);

            ReportModel reportModel = new ReportModel();
            reportExecutor.executeAction(reportModel);

            // The two tags mark the stages inside the span: running the executor and building the
            // manager.
            span.addTag("new ReportDataManagerV2.");
            ReportDataManagerV2 manager = new ReportDataManagerV2(planChangeReport.getReportId(),cacheService,reportModel.getReportCalcModelList().get(0),
                    planChangeReport.getTemplate(),fundPlanSystem, true);
            return manager;

        }

    }

    public static ReportDataManagerV2 getSumReportDataManager(FundPlanSystem system, SumPlanReport report, List<Long> pageDimMemberIds, IFpmPageCacheService cacheService) {
        // An empty page-dimension list is passed to the executor as null.
        IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getSumPlanReportExecExecutor(system,report, EmptyUtil.isEmpty(pageDimMemberIds)?null:pageDimMemberIds);

        ReportModel reportModel = new ReportModel();
        reportExecutor.executeAction(reportModel);
        // Sum plan managers always get true, whatever the report's process status.
        ReportDataManagerV2 manager = new ReportDataManagerV2(report.getId(),cacheService,reportModel.getReportCalcModelList().get(0),
                report.getTemplate(),system, true);
        return manager;
    }
}
