package kd.tmc.fpm.business.mvc.service;

import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * Finds and recalculates report data linked to changed source data through a dependency graph
 * (DAG).
 */
public interface IRelateReportDataManager {

    /**
     * get relate report data list
     *
     * @return List<ReportData> report data list
     */
    List<ReportData> getRelateReportDataList();

    /**
     * get all report data ids
     *
     * @return set<Long> report Data ids
     */
    Set<Long> getAllReportDataIds();

    /**
     * reCalculate data by dag only data change
     *
     * @return List<ReportData> all report data relate affect report data
     */
    List<ReportData> reCalculateRelateDataByDAG();

    /**
     * reCalculate relate data by dag, when the source data change
     *
     * @param sourceReportDataList input source data
     * @return relate report data
     */
    List<ReportData> reCalculateRelateDataByDAG(List<ReportData> sourceReportDataList);

    /**
     * get related report data source by report data
     *
     * @param reportDataList report data list
     * @return related report data list
     */
    List<ReportData> getRelateReportDataListBySource(List<ReportData> reportDataList);

    /**
     * 获取 排除此部分数据后，其他的受影响的数据
     */
    List<ReportData> getRelateReportDataListBySourceIfExclude(List<ReportData> reportDataList, List<Long> otherSource);

    /**
     * get related report data source by report data can by diff way, means do not need clear and reCalculate dag
     *
     * @param reportDataList report data list
     * @return related report data list
     */
    List<ReportData> getRelateReportDataListBySourceCanDiff(List<ReportData> reportDataList);


    /**
     * Reports that own the data related to the given list.
     */
    List<Report> getRelateReports(List<ReportData> reportDataList);

    /**
     * Reports related to all data this manager holds.
     */
    List<Report> getRelateReports();


    /**
     * Source data together with all related data.
     */
    List<ReportData> getAllReportData();

    /**
     * Only the source data the recalculation starts from.
     */
    List<ReportData> getSourceReportData();

    Set<Long> getSourceReportDataIds();
}
