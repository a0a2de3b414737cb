/*
 * Decorator that splits match infos by report type after first wrapping the given strategy in the
 * disabled-report-type period filter. For operations that are not occupy operations, every match
 * info from the wrapped chain is split with splitWithReportType. For occupy operations, each match
 * info's period ids are narrowed to those of report types that are listed as controlled in the
 * system's control time and are also enabled. A match info whose system lists controlled types but
 * has none enabled among them is dropped, and the rest are split.
 */
package kd.tmc.fpm.business.mvc.service.match.strategy.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchParam;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.match.strategy.IControlMatchStrategy;

import org.apache.commons.collections4.MapUtils;

public class ReportTypeFilterControlMatchStrategy extends AbstractControlMatchStrategy {

    private ControlContext controlContext;

    public ReportTypeFilterControlMatchStrategy(IControlMatchStrategy controlMatchStrategy, ControlContext controlContext) {
        // The period filter is always inserted here, so callers pass only the inner strategy.
        super(new PeriodFilterDisableReportTypeControlMatchStrategy(controlMatchStrategy));
        this.controlContext = controlContext;
    }

    /*
      非占用数据只按报表类型拆分匹配信息
      占用数据先按控制时间中受控且启用的报表类型过滤属期，再按报表类型拆分
     */
    @Override
    public List<MatchInfo> getMatchInfoList(List<MatchParam> matchParamList) {
        List<MatchInfo> matchInfoList = super.getMatchInfoList(matchParamList);
        if (!this.controlContext.getPlanExecuteOpType().isOccupy()) {
            return matchInfoList.stream().map(MatchInfo::splitWithReportType)
                    .flatMap(Collection::stream).collect(Collectors.toList());
        }
        Map<Long, PeriodMember> periodMemberMap = matchInfoList.stream().map(MatchInfo::getFundPlanSystem)
                .map(system -> system.getMainDimensionByDimType(DimensionType.PERIOD))
                .map(Dimension::getAllDimMemberList).filter(Objects::nonNull)
                .flatMap(Collection::stream).map(PeriodMember.class::cast)
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
        // Identity-based set, so exclusion follows the exact instances seen in the loop and does
        // not depend on MatchInfo equals or hashCode.
        Set<MatchInfo> noControlMatchInfos = Collections.newSetFromMap(new IdentityHashMap<>());
        for (MatchInfo matchInfo : matchInfoList) {
            FundPlanSystem fundPlanSystem = matchInfo.getFundPlanSystem();
            Long systemId = fundPlanSystem.getId();
            ControlTime controlTime = this.controlContext.getControlTime(systemId);
            // A missing control time or an empty controlled list leaves the match info's period
            // ids unchanged and keeps it in the result.
            if (Objects.isNull(controlTime)) {
                continue;
            }
            List<Long> controledReportTypeIds = controlTime.getControledReportTypeIds();
            if (EmptyUtil.isEmpty(controledReportTypeIds)) {
                continue;
            }
            // 只保留属期类型与受控且启用的报表类型对应的属期；没有受控且启用的报表类型时无需管控
            Map<Long, ReportPeriodType> reportPeriodTypeMap = fundPlanSystem.getReportTypeList().stream()
                    .filter(reportPeriodType -> controledReportTypeIds.contains(reportPeriodType.getReportPeriodId()))
                    .filter(ReportPeriodType::isEnable)
                    .collect(Collectors.toMap(ReportPeriodType::getReportPeriodId, Function.identity(), (a, b) -> a));
            // This match info is left out of the result.
            if (MapUtils.isEmpty(reportPeriodTypeMap)) {
                noControlMatchInfos.add(matchInfo);
                continue;
            }
            // Builds a new set and replaces the old one; for example, with controlled types 3 and
            // 5 and only 5 enabled, only members with period type id 5 whose period type equals
            // type 5's period or detail period type are kept.
            Set<Long> periodMemIds = matchInfo.getPeriodMemIds().stream().map(periodMemberMap::get)
                    .filter(periodMember -> reportPeriodTypeMap.containsKey(periodMember.getPeriodTypeId()))
                    .filter(periodMember -> {
                        ReportPeriodType reportPeriodType = reportPeriodTypeMap.get(periodMember.getPeriodTypeId());
                        return Objects.equals(periodMember.getPeriodType(), reportPeriodType.getPeriodType()) ||
                                Objects.equals(periodMember.getPeriodType(), reportPeriodType.getDetailPeriodType());
                    }).map(DimMember::getId).collect(Collectors.toSet());
            matchInfo.setPeriodMemIds(periodMemIds);
        }
        // Excluded match infos are removed before splitting, so none of their pieces reach the
        // output.
        return matchInfoList.stream().filter(matchInfo -> !noControlMatchInfos.contains(matchInfo))
                .map(MatchInfo::splitWithReportType).
                flatMap(Collection::stream).collect(Collectors.toList());
    }
}
