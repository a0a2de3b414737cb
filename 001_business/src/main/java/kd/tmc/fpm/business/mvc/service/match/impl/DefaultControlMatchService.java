/*
 * Extends the default matching by filling in the report type of each successful result that lacks
 * one, using the period type of the result's report period member. The period member is found in
 * the period dimension of the fund plan system of the match info whose unique id equals the
 * result's unique key, and it is cached for later results of the same period.
 */
package kd.tmc.fpm.business.mvc.service.match.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchResult;

public class DefaultControlMatchService extends AbstractControlMatchService {
    public DefaultControlMatchService() {
    }

    protected List<MatchResult> doMatch(List<MatchInfo> matchInfoList, List<GroupReportData> groupReportDataList) {
        List<MatchResult> matchResultList = super.doMatch(matchInfoList, groupReportDataList);
        // On duplicate unique ids the first match info is kept.
        Map<String, MatchInfo> matchInfoMap = (Map)matchInfoList.stream().collect(Collectors.toMap(MatchInfo::getUniqueId, Function.identity(), (a, b) -> {
            return a;
        }));
        // caches period members by id so each report period is looked up only once
        Map<Long, PeriodMember> periodMemberMap = new HashMap(groupReportDataList.size());
        Iterator matchResultIterator = matchResultList.iterator();

        while (matchResultIterator.hasNext()) {
            MatchResult matchResult = (MatchResult) matchResultIterator.next();
            // Results that failed or already carry a report type are left as they are.
            if (matchResult.isSuccess() && !EmptyUtil.isNoEmpty(matchResult.getReportTypeId())) {
                PeriodMember periodMember = periodMemberMap.get(matchResult.getReportPeriod());
                if (Objects.nonNull(periodMember)) {
                    matchResult.setReportTypeId(periodMember.getPeriodTypeId());
                } else {
                    MatchInfo matchInfo = matchInfoMap.get(matchResult.getUniqueKey());
                    FundPlanSystem fundPlanSystem = matchInfo.getFundPlanSystem();
                    Dimension periodDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD);
                    // The member is searched by id among all members of the main period dimension;
                    // the first one equal to the result's report period is used.
                    periodMember = (PeriodMember) periodDim.getAllDimMemberList().stream().filter((p) -> {
                        return Objects.equals(p.getId(), matchResult.getReportPeriod());
                    }).findFirst().get();
                    matchResult.setReportTypeId(periodMember.getPeriodTypeId());
                    // Caching by the member's id, which equals the result's report period, lets
                    // the next result with that period skip the search.
                    periodMemberMap.put(periodMember.getId(), periodMember);
                }
            }
        }

        return matchResultList;
    }
}
