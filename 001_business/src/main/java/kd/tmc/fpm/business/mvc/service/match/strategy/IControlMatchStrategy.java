/*
 * Two-step matching contract: turn match parameters into match infos, then group the report data
 * related to those match infos.
 */
package kd.tmc.fpm.business.mvc.service.match.strategy;

import java.util.List;

import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchParam;

public interface IControlMatchStrategy {

    /*
      获取所有匹配信息
     */
    List<MatchInfo> getMatchInfoList(List<MatchParam> matchParamList);


    /*
      匹配有关联填报数据
     */
    List<GroupReportData> getGroupReportDataList(List<MatchInfo> matchInfoList);
}
