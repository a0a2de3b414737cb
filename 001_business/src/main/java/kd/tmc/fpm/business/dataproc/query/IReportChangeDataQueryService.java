/*
 * Declares a query that returns report change data for a query object.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.util.List;

public interface IReportChangeDataQueryService {

    List<ReportChangeDataQueryResult> queryReportData(ReportChangeDataQueryObject changeDataQueryObject);
}
