/*
 * Matches report data by reporting org and plan period. For each incoming group and each period,
 * it queries the group's index for the report org and then for each summary org, and collects
 * every non-empty hit as a new group. An empty period set fails at once with a period-dimension
 * exception. If no group is found at all, a no-data exception naming the system, rule, org and
 * periods is returned; otherwise the collected groups are returned as success.
 */
package kd.tmc.fpm.business.mvc.service.match.controlmatch.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchResultInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.exception.match.MatchException;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * 报表组织计划期间 控制匹配
 */
public class ReportOrgAndPeriodControlMatch extends AbstractControlMatch {

    @Override
    MatchResultInfo doMatch(MatchInfo matchInfo, List<GroupReportData> groupReportDataList) {

        Set<Long> periodMemIds = matchInfo.getPeriodMemIds();
        FundPlanSystem fundPlanSystem = matchInfo.getFundPlanSystem();
        Dimension periodDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD);
        // Checked before any lookup, so no index is queried without periods.
        if (EmptyUtil.isEmpty(periodMemIds)) {
            return error(new MatchException(matchInfo, periodDim));
        }

        Dimension orgDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.ORG);
        List<GroupReportData> groupReportDataListResult = new ArrayList<>(16);
        for (GroupReportData groupReportData : groupReportDataList) {

            QueryIndexInfo<Long, ReportData> queryIndexInfo = groupReportData.getQueryIndexInfo(fundPlanSystem);
            // Copying into a set drops duplicate summary org ids, so each one is queried once per
            // period.
            Set<Long> sumReportOrgIds = new HashSet<>(matchInfo.getSumReportOrgIds());
            for (Long periodMemId : periodMemIds) {

                //匹配组织
                DimensionInfoBean copy = groupReportData.getDimensionInfoBean().copy();
                copy.addDimensionInfo(orgDim.getId(), matchInfo.getReportOrgId());
                copy.addDimensionInfo(periodDim.getId(), periodMemId);

                List<ReportData> reportDataList = queryIndexInfo.findList(copy);
                // A period with no data for the report org is skipped whole; its summary orgs are
                // searched only where the report org has data.
                if (EmptyUtil.isEmpty(reportDataList)) {
                    continue;
                }
                //存在匹配组织情况，则进行组合匹配
                groupReportDataListResult.add(new GroupReportData(matchInfo.getReportOrgId(), periodMemId, copy, reportDataList));

                for (Long sumReportOrgId : sumReportOrgIds) {
                    //匹配组合组织
                    DimensionInfoBean sumCopy = groupReportData.getDimensionInfoBean().copy();
                    sumCopy.addDimensionInfo(orgDim.getId(), sumReportOrgId);
                    sumCopy.addDimensionInfo(periodDim.getId(), periodMemId);
                    List<ReportData> sumReportDataList = queryIndexInfo.findList(sumCopy);
                    if (EmptyUtil.isEmpty(sumReportDataList)) {
                        continue;
                    }

                    // Summary groups carry 0L as their org id and keep the summary org through
                    // setSumReportOrgId, which tells them apart from report-org groups.
                    GroupReportData sumGroupReportData = new GroupReportData(0L, periodMemId, sumCopy, sumReportDataList);
                    sumGroupReportData.setSumReportOrgId(sumReportOrgId);
                    groupReportDataListResult.add(sumGroupReportData);
                }
            }
        }
        if (EmptyUtil.isEmpty(groupReportDataListResult)) {
            // The match periods are resolved to PeriodMember in the dimension's member order. This
            // assumes the period dimension's members are PeriodMember instances.
            List<PeriodMember> dimMemberList = periodDim.getAllDimMemberList().stream()
                    .filter(p -> matchInfo.getPeriodMemIds().contains(p.getId()))
                    .map(PeriodMember.class::cast)
                    .collect(Collectors.toList());
            // Needs at least one match period id to be a member of the period dimension.
            PeriodMember periodMember = dimMemberList.get(0);
            // The first period's type id picks its report period type; a matching type must exist
            // for get() to succeed.
            ReportPeriodType reportType = fundPlanSystem.getReportTypeList()
                    .stream()
                    .filter(reportPeriodType -> Objects.equals(periodMember.getPeriodTypeId(), reportPeriodType.getReportPeriodId()))
                    .findFirst().get();

            // Only periods sharing that type are named. Example: if the first period is monthly
            // and another match period is weekly, only the monthly period names are joined with
            // commas.
            String periodNames = dimMemberList.stream().filter(p -> Objects.equals(p.getPeriodType(), reportType.getPeriodType())).map(DimMember::getName).collect(Collectors.joining(","));
            // The localized template is filled in order with the system name, the rule number, the
            // report org name and the period names.
            String msg = String.format(ResManager.loadKDString("体系【%1$s】业务取数规则【%2$s】业务单据对应编报主体【%3$s】计划期间【%4$s】无生效的资金计划，请检查计划编制情况"
                    , "ReportOrgAndPeriodControlMatch_0", "tmc-fpm-business", new Object[0])
                    , fundPlanSystem.getName()
                    , matchInfo.getMatchRule().getNumber()
                    , orgDim.getDimMemberById(matchInfo.getReportOrgId()).getName(),periodNames);
            return error(new MatchException(msg,MatchException.MatchErrorType.MATCH_NO_DATA));
        }
        return success(groupReportDataListResult);
    }
}
