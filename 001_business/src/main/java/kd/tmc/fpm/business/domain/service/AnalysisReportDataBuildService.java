package kd.tmc.fpm.business.domain.service;

import kd.tmc.fpm.business.domain.model.report.AnalysisReport;

/**
 * 分析报表数据构建，出口
 */
public interface AnalysisReportDataBuildService {

    /**
     * 获取分析报表
     * @return
     */
    AnalysisReport getAnalysisReport();

}
