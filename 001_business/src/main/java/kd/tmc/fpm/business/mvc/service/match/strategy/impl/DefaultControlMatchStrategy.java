/*
 * Default end of a control match chain. Match infos come straight from MatchInfo.getInstance.
 * Report data is fetched through a query strategy and returned as a single group keyed by an empty
 * DimensionInfoBean.
 */
package kd.tmc.fpm.business.mvc.service.match.strategy.impl;

import java.util.Collections;
import java.util.List;

import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchParam;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.service.match.query.IReportDataQueryStrategy;
import kd.tmc.fpm.business.mvc.service.match.query.impl.DefaultReportDataQueryStrategy;
import kd.tmc.fpm.business.mvc.service.match.query.impl.RollReportDataFilterReportDataQueryStrategy;
import kd.tmc.fpm.business.mvc.service.match.strategy.IControlMatchStrategy;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

public class DefaultControlMatchStrategy implements IControlMatchStrategy {

    private IReportDataQueryStrategy reportDataQueryStrategy;

    public DefaultControlMatchStrategy() {
        // Default query chain: the period-range filter wraps a default query strategy whose member
        // strategies run in the order report org, period, subject, then optional dimensions with
        // currency.
        this(new RollReportDataFilterReportDataQueryStrategy(new DefaultReportDataQueryStrategy()
                .addMatchMemberStrategy(new ReportOrgMatchMemberStrategy())
                .addMatchMemberStrategy(new PeriodMatchMemberStrategy())
                .addMatchMemberStrategy(new SubjectMatchMemberStrategy())
                .addMatchMemberStrategy(new OptionalCommMatchMemberStrategy())));
    }

    public DefaultControlMatchStrategy(IReportDataQueryStrategy reportDataQueryStrategy) {
        this.reportDataQueryStrategy = reportDataQueryStrategy;
    }

    @Override
    public List<MatchInfo> getMatchInfoList(List<MatchParam> matchParamList) {
        return MatchInfo.getInstance(matchParamList);
    }

    @Override
    public List<GroupReportData> getGroupReportDataList(List<MatchInfo> matchInfoList){
        List<ReportData> maybeMatchReportData = this.reportDataQueryStrategy.getMaybeMatchReportData(matchInfoList);
        // All candidates form one group; getDistinctList is keyed by ReportData id, so each id
        // appears at most once in that group.
        return Collections.singletonList(new GroupReportData(new DimensionInfoBean(), CommonUtils.getDistinctList(maybeMatchReportData, ReportData::getId)));
    }
}
