/*
 * Decorator that trims each match info's period member ids to those whose type fits an enabled
 * report type of its fund plan system. Once the wrapped strategy has built the match infos, it
 * builds one lookup of period members by id across all systems. It also caches, per system id, a
 * map of enabled report types keyed by report period id. Match infos with no period ids are
 * skipped. Ids are removed in place from the set that getPeriodMemIds returns, and the same match
 * info objects are returned.
 */
package kd.tmc.fpm.business.mvc.service.match.strategy.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchParam;
import kd.tmc.fpm.business.mvc.service.match.strategy.IControlMatchStrategy;

public class PeriodFilterDisableReportTypeControlMatchStrategy extends AbstractControlMatchStrategy {

    public PeriodFilterDisableReportTypeControlMatchStrategy(IControlMatchStrategy controlMatchStrategy) {
        super(controlMatchStrategy);
    }

    @Override
    public List<MatchInfo> getMatchInfoList(List<MatchParam> matchParamList) {
        List<MatchInfo> matchInfoList = super.getMatchInfoList(matchParamList);
        // Per-system cache, so each fund plan system's report type list is filtered only once
        // however many match infos share it.
        Map<Long, Map<Long, ReportPeriodType>> systemEnableReportTypeMap = new HashMap<>(16);
        Map<Long, PeriodMember> periodMemberMap = matchInfoList.stream().map(MatchInfo::getFundPlanSystem)
                .map(system -> system.getMainDimensionByDimType(DimensionType.PERIOD))
                .map(Dimension::getAllDimMemberList).filter(Objects::nonNull)
                .flatMap(Collection::stream).map(PeriodMember.class::cast)
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
        for (MatchInfo matchInfo : matchInfoList) {
            FundPlanSystem fundPlanSystem = matchInfo.getFundPlanSystem();
            Set<Long> periodMemIds = matchInfo.getPeriodMemIds();
            if (EmptyUtil.isEmpty(periodMemIds)) {
                continue;
            }
            Map<Long, ReportPeriodType> reportTypeMap = systemEnableReportTypeMap.computeIfAbsent(fundPlanSystem.getId(),
                    k -> fundPlanSystem.getReportTypeList().stream().filter(ReportPeriodType::isEnable)
                            .collect(Collectors.toMap(ReportPeriodType::getReportPeriodId, Function.identity(), (a, b) -> a)));
            // A period id survives only if its member's period type id is an enabled report type
            // and its period type equals that report type's period type or detail period type; for
            // example, a member with type id 7 whose period type matches the detail period type of
            // enabled report type 7 stays.
            periodMemIds.removeIf(id -> {
                PeriodMember periodMember = periodMemberMap.get(id);
                if (!reportTypeMap.containsKey(periodMember.getPeriodTypeId())) {
                    return true;
                }
                ReportPeriodType reportPeriodType = reportTypeMap.get(periodMember.getPeriodTypeId());
                if (!Objects.equals(reportPeriodType.getPeriodType(), periodMember.getPeriodType()) &&
                        !Objects.equals(reportPeriodType.getDetailPeriodType(), periodMember.getPeriodType())) {
                    return true;
                }
                return false;
            });
        }
        return matchInfoList;
    }
}
