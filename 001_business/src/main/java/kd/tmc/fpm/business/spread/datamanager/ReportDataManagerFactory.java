/*
 * Builds report models for fund plan reports, and one data manager, through static methods. Each
 * method asks ReportDataProcessExecutorFactory for an executor matching the report kind. It runs
 * that executor either by filling a new ReportModel or by taking the model the executor returns.
 * For most analysis kinds it then runs a formula manager over the first calc model in that model.
 * getAnalysisReportModel picks among the analysis builders by the report's analysis type, and the
 * sum plan method wraps the whole model in a ReportDataManager instead.
 */
package kd.tmc.fpm.business.spread.datamanager;

import java.util.List;

import kd.bos.exception.KDBizException;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.PositionAnalysisReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.service.result.PeriodStartBalance;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManager;
import kd.tmc.fpm.business.spread.formula.impl.DAGFormulaManager;
import kd.tmc.fpm.business.spread.formula.impl.DAGFormulaManagerV2;
import kd.tmc.fpm.business.spread.formula.impl.ExtDAGFormulaManager;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;
import kd.tmc.fpm.business.spread.generator.executor.ReportDataProcessExecutorFactory;

public class ReportDataManagerFactory {


	/**
	 *  根据报表创建报表模型
	 * @param report
	 * @return
	 */
	public static ReportModel createReportModelForTemplatePreview(FundPlanSystem system,Report report){
		// Template preview only runs the executor; no formula manager is applied to the model it
		// fills.
		IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getReportTemplateExecutor(system,report);

		ReportModel reportModel = new ReportModel();
		reportExecutor.executeAction(reportModel);

		return reportModel;
	}

	/**
	 *  分析报表-头寸分析
	 * @param system
	 * @param report
	 * @param periodStartBalance
	 * @return
	 */
	public static ReportModel createAnalysisPositionReportModel(FundPlanSystem system,Report report, PeriodStartBalance periodStartBalance) {
		IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getAnalysisReportPositionExecutor(system, report, periodStartBalance);

		// This executor returns its own model rather than filling one passed in.
		ReportModel reportModel = reportExecutor.executeAction();
		// The instance is not kept: the call is made for what the ExtDAGFormulaManager constructor
		// does to the first calc model, and get(0) throws if the executor produced no calc models.
		new ExtDAGFormulaManager(reportModel.getReportCalcModelList().get(0),null);

		return reportModel;

	}

	/**
	 *  分析报表-多版本
	 * @param system
	 * @param report
	 * @return
	 */
	public static ReportModel createAnalysisMuiReportModel(FundPlanSystem system, Report report){

		IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getAnalysisReportMuiExecutor(system, report);
		ReportModel reportModel = reportExecutor.executeAction();
		// As above, only the constructor's effect on the first calc model is used, here with the
		// plain DAGFormulaManager.
		new DAGFormulaManager(reportModel.getReportCalcModelList().get(0),null);

		return reportModel;
	}

	/**
	 * 创建执行分析表子方案报表的模型
	 * @param system
	 * @param report
	 * @return
	 */
	public static ReportModel createAnalysisSumPlanSubReportModel(FundPlanSystem system, Report report) {
		IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getAnalysisSumPlanSubReportExecutor(system, report);

		ReportModel reportModel = new ReportModel();
		reportExecutor.executeAction(reportModel);
		new DAGFormulaManager(reportModel.getReportCalcModelList().get(0),null);

		return reportModel;
	}

	/**
	 * 分析报表--综合分析
	 * @param system
	 * @param report
	 * @return
	 */
	public static ReportModel createSynthesisReportModel(FundPlanSystem system, Report report){
		IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getSynthesisAnalysisReportExecutor(system,report);

		ReportModel reportModel = new ReportModel();
		reportExecutor.executeAction(reportModel);
		new DAGFormulaManager(reportModel.getReportCalcModelList().get(0),null);

		return reportModel;
	}

	/**
	 * 分析报表--计划执行分析
	 * @param system
	 * @param report
	 * @return
	 */
	public static ReportModel createAnalysPlanExecReportModel(FundPlanSystem system, Report report) {
		IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getAnalysisReportPlanExecExecutor(system,report);

		ReportModel reportModel = reportExecutor.executeAction();
		// Plan execution analysis uses the static visitAll of DAGFormulaManagerV2 on the first
		// calc model instead of constructing a manager.
		DAGFormulaManagerV2.visitAll(reportModel.getReportCalcModelList().get(0));

		return reportModel;
	}

	/**
	 * 根据方案汇总报表和待分析的页签,创建数据管理器
	 * @param system
	 * @param sumPlanReport
	 * @param pageDimMemberIds
	 * @return
	 */
	public static IReportDataManager createDataManagerForFirstSumPlanReportByPageDim(FundPlanSystem system, SumPlanReport sumPlanReport, List<Long> pageDimMemberIds, String pageId) {
		IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getSumPlanReportExecExecutor(system, sumPlanReport, pageDimMemberIds);

		ReportModel reportModel = new ReportModel();
		reportExecutor.executeAction(reportModel);
		// The full ReportModel goes to the manager together with the caller's page id; unlike the
		// analysis builders, no formula manager is run here.
		IReportDataManager manager = new ReportDataManager(sumPlanReport.getId(), pageId, reportModel,
				sumPlanReport.getTemplate(), system);
		return manager;
	}
	
	public static ReportModel createAnalysisReportModel(FundPlanSystem system, Report report){
		// Uses the two-argument overload of the sum plan executor, with no page-dimension member
		// ids, for any Report.
		IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getSumPlanReportExecExecutor(system,report);

		ReportModel reportModel = new ReportModel();
		reportExecutor.executeAction(reportModel);
		new DAGFormulaManager(reportModel.getReportCalcModelList().get(0),null);

		return reportModel;
	}

	public static ReportModel getAnalysisReportModel(AnalysisReport analysisReport,FundPlanSystem system) {

		// Switching on a null analysis type throws NullPointerException before any case is tried.
		switch (analysisReport.getAnalysisReportType()) {

			case SYNTHESIS:
				return ReportDataManagerFactory.createSynthesisReportModel(system, analysisReport);
			case MULTI:
				return ReportDataManagerFactory.createAnalysisMuiReportModel(system, analysisReport);
			case PLANEXECANALYS:
				return ReportDataManagerFactory.createAnalysPlanExecReportModel(system, analysisReport);
			case POSITION:
				// The cast assumes a POSITION report is a PositionAnalysisReport; any other class
				// throws ClassCastException.
				PositionAnalysisReport positionAnalysisReport=(PositionAnalysisReport)analysisReport;
				return ReportDataManagerFactory.createAnalysisPositionReportModel(system, analysisReport,positionAnalysisReport.getPeriodStartBalance());
			default:
				// Any type not listed above ends in a KDBizException naming the type.
				throw new KDBizException("unknown AnalysisReportType:"+analysisReport.getAnalysisReportType());


		}
	}
}
