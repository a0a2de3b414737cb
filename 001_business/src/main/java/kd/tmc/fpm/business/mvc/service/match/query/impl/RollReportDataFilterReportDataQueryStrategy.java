/*
 * Wraps another query strategy and keeps only report data whose period value lies entirely within
 * the row's report period. It takes the delegate's results and builds a lookup of period members
 * by id. The lookup comes from the period dimension of each match info's fund plan system. For
 * each row it then compares the dates of the row's period member with the dates of its report
 * period. Rows whose dimensions include no period dimension are dropped.
 */
package kd.tmc.fpm.business.mvc.service.match.query.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

public class RollReportDataFilterReportDataQueryStrategy extends AbstractReportDataQueryStrategy {

    public RollReportDataFilterReportDataQueryStrategy(AbstractReportDataQueryStrategy abstractReportDataQueryStrategy) {
        super(abstractReportDataQueryStrategy);
    }

    @Override
    public List<ReportData> getMaybeMatchReportData(List<MatchInfo> matchInfoList) {
        List<ReportData> maybeMatchReportData = super.getMaybeMatchReportData(matchInfoList);
        // 只保留属期落在编报期间[startDate,endDate]范围内的填报数据
        List<ReportData> realReportDataList = new ArrayList<>(maybeMatchReportData.size());
        // When two systems share a member id, the first member wins; every member found here is
        // cast to PeriodMember.
        Map<Long, PeriodMember> periodMemberMap = matchInfoList.stream().map(MatchInfo::getFundPlanSystem)
                .filter(Objects::nonNull)
                .map(system -> system.getMainDimensionByDimType(DimensionType.PERIOD)).filter(Objects::nonNull)
                .map(Dimension::getAllDimMemberList).filter(Objects::nonNull)
                .flatMap(Collection::stream).filter(Objects::nonNull)
                .map(PeriodMember.class::cast)
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
        for (ReportData reportData : maybeMatchReportData) {
            int periodIndex = getPeriodIndex(reportData);
            if (periodIndex == -1) {
                continue;
            }
            // The period column's value is read as a Long member id, and both it and the row's
            // report period id are resolved through the same member map.
            Long periodMemberId = (Long) reportData.getDimValList().get(periodIndex);
            PeriodMember currentPeriodMember = periodMemberMap.get(periodMemberId);
            PeriodMember currentReportPeriod = periodMemberMap.get(reportData.getReportPeriodId());
            Date startDate = currentPeriodMember.getStartDate();
            Date endDate = currentPeriodMember.getEndDate();
            Date reportStartDate = currentReportPeriod.getStartDate();
            Date reportEndDate = currentReportPeriod.getEndDate();
            // Both bounds are inclusive: a row period equal to the report period is kept, a row
            // period lying inside it is kept, and one that starts a day before the report period
            // starts is dropped.
            if ((startDate.after(reportStartDate) || startDate.compareTo(reportStartDate) == 0)
                    && (endDate.before(reportEndDate) || endDate.compareTo(reportEndDate) == 0)) {
                realReportDataList.add(reportData);
            }
        }
        return realReportDataList;
    }

    /**
     * Returns the index of the first dimension whose type is a period dimension, or -1 if there is
     * none; the index is used to read the same position in getDimValList.
     */
    private int getPeriodIndex(ReportData reportData) {
        List<TemplateDim> dimList = reportData.getDimList();
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            if (templateDim.getDimType().isPeriodDim()) {
                return i;
            }
        }
        return -1;
    }
}
