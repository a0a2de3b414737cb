/*
 * Hooks that let a caller adjust the plan system, the template, the analysis report and the report
 * data service while an analysis report is built. shouldRebuildData returns true by default, so
 * only implementers that override it change the answer.
 */
package kd.tmc.fpm.business.domain.service;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.service.impl.AbstractAnalysisReportDataService;

public interface AnalysisCustomService {
    void buildSystem(FundPlanSystem fundPlanSystem);//构建体系

    void buildTemplate(ReportTemplate reportTemplate);//构建模板

    void buildAnalysisReport(AnalysisReport analysisReport);//构建分析方案

    default boolean shouldRebuildData() { return true;}//是否需要重建基础数据

    void buildAnalysisReportDataService(AbstractAnalysisReportDataService abstractAnalysisReportDataService);
}
