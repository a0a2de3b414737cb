/*
 * Implements IReportDataSumService; aggregate ignores its argument and returns null for any list,
 * whether empty, null or filled, so callers receive no summed data.
 */
package kd.tmc.fpm.business.service.sumreport.service.impl;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.service.sumreport.service.IReportDataSumService;

public class ReportDataSumServiceImpl implements IReportDataSumService {

    /**
     * 功能：报表汇总
     * @param aggregateReportDatas List<ReportData> 原始报表数据
     * @return List<ReportData> 汇总后的报表数据
     */
    @Override
    public List<ReportData> aggregate(List<ReportData> aggregateReportDatas) {

        return null;
    }
}
