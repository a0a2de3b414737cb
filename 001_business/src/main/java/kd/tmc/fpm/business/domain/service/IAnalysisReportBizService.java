/*
 * Entry points that load an analysis report for a plan system and return it in an
 * FpmOperateResult. One takes the report type as a separate argument, and the other takes a custom
 * service carrying build hooks. A deprecated third loads a sum-plan sub report using a page cache
 * service.
 */
package kd.tmc.fpm.business.domain.service;

import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.Report;

public interface IAnalysisReportBizService {

    FpmOperateResult<Report> loadReport(AnalysisReportType reportType, AnalysisHeader analysisHeader, FundPlanSystem originalSystem);

    FpmOperateResult<Report> loadReport(AnalysisHeader analysisHeader, FundPlanSystem originalSystem, AnalysisCustomService analysisCustomService);

    /**
     * 加载合并计划分析子表，已作废
     * @param analysisHeader
     * @param originalSystem
     * @param fpmPageCacheService
     * @return
     */
    @Deprecated
    FpmOperateResult<Report> loadSumPlanSubReport(AnalysisHeader analysisHeader, FundPlanSystem originalSystem, IFpmPageCacheService fpmPageCacheService);
}
