/*
 * Wraps another control match and, once it succeeds, marks each resulting group with whether its
 * plan period's report period type has a detail period type. A failed inner result is passed
 * straight back. Groups that carry their own exception are left unmarked. The same MatchResultInfo
 * is returned, with its groups updated in place.
 */
package kd.tmc.fpm.business.mvc.service.match.controlmatch.impl;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchResultInfo;

/**
 * 报表类型是否包含明细 回填
 */
public class ReportTypeHasDetailPeriodFillBackControlMatch extends AbstractControlMatch {

    /**
     * 实际匹配方式
     */
    private AbstractControlMatch controlMatch;

    public ReportTypeHasDetailPeriodFillBackControlMatch(AbstractControlMatch controlMatch) {
        this.controlMatch = controlMatch;
    }


    @Override
    MatchResultInfo doMatch(MatchInfo matchInfo, List<GroupReportData> groupReportDataList) {

        MatchResultInfo matchResultInfo = this.controlMatch.doMatch(matchInfo, groupReportDataList);
        if (matchResultInfo.hasException()) {
            return matchResultInfo;
        }

        //构建匹配标识
        List<GroupReportData> groupReportDataListResult = matchResultInfo.getGroupReportDataList();
        FundPlanSystem fundPlanSystem = matchInfo.getFundPlanSystem();
        Dimension periodDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD);
        // Both lookup maps are built once per call. The merge function (a, b) -> a keeps the first
        // entry on duplicate ids instead of letting toMap throw IllegalStateException.
        Map<Long, PeriodMember> periodMemberMap = periodDim.getAllDimMemberList().stream().map(PeriodMember.class::cast).collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
        Map<Long, ReportPeriodType> reportPeriodTypeMap = fundPlanSystem.getReportTypeList().stream()
                .collect(Collectors.toMap(ReportPeriodType::getReportPeriodId, Function.identity(), (a, b) -> a));
        for (GroupReportData groupReportData : groupReportDataListResult) {
            if (groupReportData.hasException()) {
                continue;
            }
            // The chain goes from the group's report period id to the period member, to its period
            // type id, and then to the report period type; each step expects an entry to be
            // present.
            Long reportPeriodId = groupReportData.getReportPeriodId();
            PeriodMember periodMember = periodMemberMap.get(reportPeriodId);
            Long periodTypeId = periodMember.getPeriodTypeId();
            ReportPeriodType reportPeriodType = reportPeriodTypeMap.get(periodTypeId);
            // hasDetailPeriod is true exactly when the report period type has a non-null detail
            // period type.
            groupReportData.setHasDetailPeriod(Objects.nonNull(reportPeriodType.getDetailPeriodType()));
        }

        return matchResultInfo;
    }

}
