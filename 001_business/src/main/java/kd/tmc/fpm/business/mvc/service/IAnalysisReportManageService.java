/*
 * Declares the service that builds analysis report models and wraps each result in
 * FpmOperateResult, so callers check for success before using the model. A report can be loaded by
 * report type, through a custom analysis service, for a summary plan or its detail, or by template
 * id. The sub-budget multi-period view additionally takes a page cache service.
 */
package kd.tmc.fpm.business.mvc.service;

import kd.bos.dataentity.Tuple;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.service.AnalysisCustomService;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

public interface IAnalysisReportManageService {

	FpmOperateResult<ReportModel> loadAnalysisReport(AnalysisReportType reportType, AnalysisHeader header);

	FpmOperateResult<ReportModel> loadAnalysisReport(AnalysisHeader header, AnalysisCustomService customService);

	FpmOperateResult<ReportModel> loadSumPlanAnalysisReportModel(ReportTemplate reportTemplate, AnalysisHeader header);

	FpmOperateResult<ReportModel> loadSumPlanDetailAnalysisReportModel(ReportTemplate reportTemplate, AnalysisHeader header);

	/**
	 * For export, both the ReportModel and the Report it was built from are returned together as a
	 * Tuple.
	 */
	FpmOperateResult<Tuple<ReportModel, Report>> loadAnalysisReportModelForExport(ReportTemplate reportTemplate, AnalysisHeader analysisHeader);

	FpmOperateResult<ReportTemplate> loadAnalysisTemplate(Long templateId);


	/**
	 * 加载主子预算视角-子预算多期间报表
	 */
	FpmOperateResult<ReportModel> loadSumPlanSubReportReport(AnalysisHeader analysisHeader, IFpmPageCacheService pageCacheService);

}
