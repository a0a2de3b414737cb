/*
 * Declares how candidate report data is found for a list of match infos, with a nested hook that
 * can adjust the query object before the search runs.
 */
package kd.tmc.fpm.business.mvc.service.match.query;

import java.util.List;

import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;

public interface IReportDataQueryStrategy {

    /*
      获取候选填报数据
     */
    List<ReportData> getMaybeMatchReportData(List<MatchInfo> matchInfoList);


    /*
      查询之前的钩子，在查询之前设置一些内置的域值
     */
    interface ISearchHook{

        void beforeSearch(ReportDataQueryObject t);
    }

}
