/*
 * Declares the queries for control report data: one driven by a ReportDataQueryObject and one
 * returning data related to a report data id.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.util.List;

public interface IControlDataQueryService {

    /**
     * 查询控制报表数据
     *
     * @param reportDataQueryObject 查询报表数据参数对象
     * @return 集合
     */
    List<ReportDataQueryResult> queryReportData(ReportDataQueryObject reportDataQueryObject);

    List<ReportDataQueryResult> queryRelationData(Long reportDataId);
}
