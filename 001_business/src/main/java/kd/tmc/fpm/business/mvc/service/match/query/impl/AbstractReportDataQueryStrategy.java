/*
 * Builds and runs one report-data query from a list of match infos. Each registered member
 * strategy adds dimension ids and values into one shared DimValueListInfo. That accumulator then
 * fills the query object that the query service passes to the lambda, and the optional search hook
 * runs last and can override those fields. A strategy built with another strategy as its delegate
 * skips its own member strategies and hook and returns whatever the delegate returns. This lets a
 * subclass post-process the delegate's result.
 */
package kd.tmc.fpm.business.mvc.service.match.query.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.domain.model.control.DimValueListInfo;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.service.match.query.IReportDataQueryStrategy;
import kd.tmc.fpm.business.mvc.service.match.strategy.IMatchMemberStrategy;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

public abstract class AbstractReportDataQueryStrategy implements IReportDataQueryStrategy {

    /**
     * Delegate; when it is non-null, getMaybeMatchReportData forwards the call to it and returns
     * the result unchanged.
     */
    private AbstractReportDataQueryStrategy abstractReportDataQueryStrategy;
    protected IReportDataQueryService reportDataQueryService;
    private List<IMatchMemberStrategy> matchMemberStrategyList;
    private ISearchHook searchHook;

    public AbstractReportDataQueryStrategy() {
        this(null);
    }

    public AbstractReportDataQueryStrategy(final AbstractReportDataQueryStrategy abstractReportDataQueryStrategy) {
        this.abstractReportDataQueryStrategy = abstractReportDataQueryStrategy;
        this.matchMemberStrategyList = new ArrayList<>(8);
        this.reportDataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);
    }

    /**
     * Adds a member strategy only if no equal one is registered yet, and returns this so calls can
     * be chained; registration order is the order the strategies run for each match info.
     */
    public AbstractReportDataQueryStrategy addMatchMemberStrategy(IMatchMemberStrategy matchMemberStrategy){
        if (!this.matchMemberStrategyList.contains(matchMemberStrategy)) {
            this.matchMemberStrategyList.add(matchMemberStrategy);
        }
        return this;
    }

    public AbstractReportDataQueryStrategy setSearchHook(ISearchHook searchHook){
        this.searchHook = searchHook;
        return this;
    }

    @Override
    public List<ReportData> getMaybeMatchReportData(List<MatchInfo> matchInfoList) {
        if (Objects.nonNull(this.abstractReportDataQueryStrategy)) {
            return this.abstractReportDataQueryStrategy.getMaybeMatchReportData(matchInfoList);
        }
        // An empty match info list or an empty strategy list returns an immutable empty list
        // without issuing any query.
        if (EmptyUtil.isEmpty(matchInfoList)) {
            return Collections.emptyList();
        }
        if (EmptyUtil.isEmpty(this.matchMemberStrategyList)) {
            return Collections.emptyList();
        }
        return doGetMaybeMatchReportData(matchInfoList);
    }

    protected List<ReportData> doGetMaybeMatchReportData(List<MatchInfo> matchInfoList) {
        DimValueListInfo dimValueListInfo = new DimValueListInfo();
        for (MatchInfo matchInfo : matchInfoList) {
            // Every strategy runs for every match info, and all of them write into the same
            // accumulator, so the query covers the union of their values.
            this.matchMemberStrategyList.forEach(iMatchMemberStrategy -> iMatchMemberStrategy.process(matchInfo, dimValueListInfo));
        }
        List<ReportData> reportDataList = this.reportDataQueryService.queryReportDataForAllSystem(t -> {
            t.setDimIdList(dimValueListInfo.getDimensionList());
            t.setDimValList(dimValueListInfo.getDimValueList());
            t.setNeedDimIfValueIsNotEmpty(true);
            // 不查询版本的废弃数据
            t.setEffectFlag(true);
            // The hook runs after the defaults are set, so any field it sets replaces the default.
            if (Objects.nonNull(this.searchHook)) {
                this.searchHook.beforeSearch(t);
            }
        });
        return reportDataList;
    }
}
