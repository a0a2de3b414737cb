/*
 * Analysis report operations on a plan system, each returning its result in an FpmOperateResult.
 * Two deprecated ones rebuild system info and generate a report from a parent template. The two
 * active ones first build the template of a sum-plan sub report from the system, header and page
 * cache service, then calculate that sub report from a SumPlanInfo and the header.
 */
package kd.tmc.fpm.business.domain.service;

import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanInfo;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

public interface IAnalysisReportService {

    /**
     * 重建系统数据，已作废
     * @param originalSystem
     * @param analysisReportType
     * @param analysisHeader
     * @return
     */
    @Deprecated
    FpmOperateResult<Void> rebuildSystemInfo(FundPlanSystem originalSystem, AnalysisReportType analysisReportType, AnalysisHeader analysisHeader);

    /**
     * 生成分析报表，已作废
     * @param parentTemplate
     * @param analysisHeader
     * @return
     */
    @Deprecated
    FpmOperateResult<Report> generateAnalysisReport(ReportTemplate parentTemplate, AnalysisHeader analysisHeader);

    /**
     * 生成合并计划分析子表模板
     * @param originalSystem
     * @param analysisHeader
     * @param fpmPageCacheService
     * @return
     */
    FpmOperateResult<ReportTemplate> generateSumPlanSubReportTemplate(FundPlanSystem originalSystem, AnalysisHeader analysisHeader, IFpmPageCacheService fpmPageCacheService);

    /**
     * 计算合并计划分析子表
     * @param parentReport
     * @param analysisHeader
     * @return
     */
    FpmOperateResult<Report> calculateSumPlanSubReport(SumPlanInfo parentReport, AnalysisHeader analysisHeader);

}
