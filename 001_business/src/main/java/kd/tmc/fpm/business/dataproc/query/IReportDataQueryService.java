/*
 * Declares report data queries in several forms: by ReportDataQueryObject, across all systems, by
 * highest version, by a ShrekReportDataQueryDTO, and by ReportDataQParam with the result wrapped
 * in FpmOperateResult. The overloads taking a QueryServiceParamConsumer hand the caller a
 * ReportDataQueryObject to fill, and they return ReportData instead of query results.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

public interface IReportDataQueryService {

    List<ReportDataQueryResult> queryReportData(ReportDataQueryObject reportDataQueryObject);

    /**
     * 查询所有预算管理系统数据
     *
     * @return List<ReportDataQueryResult>
     */
    List<ReportDataQueryResult> queryReportDataForAllSystem(ReportDataQueryObject reportDataQueryObject);

    List<ReportData> queryReportDataForAllSystem(QueryServiceParamConsumer<ReportDataQueryObject> consumer);

    List<ReportDataQueryResult> queryMaxVersionReportData(ReportDataQueryObject queryObject);

    List<ReportDataQueryResult> queryReportDataByShrek(ShrekReportDataQueryDTO reportDataQueryDTO);

    /**
     * 从控制方指标池中查询数据
     */
    FpmOperateResult<List<ReportDataQResult>> queryReportData(ReportDataQParam qParam);

    List<ReportData> queryReportData(QueryServiceParamConsumer<ReportDataQueryObject> consumer);
}
