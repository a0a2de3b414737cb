package kd.tmc.fpm.business.service.sumreport.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * Entry point for summarising report data: takes the original report data and returns the
 * summarised report data.
 */
public interface IReportDataSumService{

    /**
     * 功能：报表汇总
     * @param aggregateReportDatas List<ReportData> 原始报表数据
     * @return List<ReportData> 汇总后的报表数据
     */
    List<ReportData> aggregate(List<ReportData> aggregateReportDatas);


}
