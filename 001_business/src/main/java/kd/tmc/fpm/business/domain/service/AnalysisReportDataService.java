/*
 * Exposes the report data rows of an analysis report as one list through a single method.
 */
package kd.tmc.fpm.business.domain.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * 分析报表数据服务
 */
public interface AnalysisReportDataService {

    List<ReportData> getReportDataList();

}
