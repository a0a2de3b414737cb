/*
 * Contract for loading analysis reports: by report type, through a custom analysis service, for a
 * sum plan or its sub-report, and a template by analysis report id; visibleColRow defaults to a
 * no-op, so implementers may skip it.
 */
package kd.tmc.fpm.business.mvc.controller;

import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.service.AnalysisCustomService;

public interface IAnalysisReportManageController {

    /**
     * 对外加载报表
     * @param reportType
     * @param analysisHeader
     */
    void loadAnalysisReport(AnalysisReportType reportType, AnalysisHeader analysisHeader);

    void loadAnalysisReport(AnalysisHeader analysisHeader, AnalysisCustomService customService);

    void loadSumPlanAnalysisReport(Long planId, AnalysisHeader analysisHeader);

    void loadAnalysisTemplate(Long analysisReportId);

    void loadSumPlanSubReport(AnalysisHeader analysisHeader);

    default void visibleColRow() {}

}
