/*
 * Works out a version number for each period of a report. For each period it counts stored
 * fpm_report records that share the report's template copy id, its first company and that period,
 * and that start before the report's first period. It then gives that count plus one to the period
 * and to all of its child periods, keyed by period member id.
 */
package kd.tmc.fpm.business.domain.service.provider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.service.IServiceDataProvider;

public class ReportDataVersionProvider implements IServiceDataProvider<ReportDataVersionParam, Map<Long, Integer>> {

    @Override
    public Map<Long, Integer> getData(ReportDataVersionParam dataParam) {
        Report report = dataParam.getReport();
        List<PeriodMember> periodMemberList = report.getPeriodMemberList();
        Map<Long, Integer> versionMap = new HashMap<>();
        for (PeriodMember periodMember : periodMemberList) {
            List<QFilter> qFilterList = new ArrayList<>(4);
            qFilterList.add(new QFilter("templatebak.templateid", "=", report.getTemplate().getCopyId()));
            // Only the first company member is used, so the report's company list must not be
            // empty.
            qFilterList.add(new QFilter("reportorg.id", "=", report.getCompanyMemberList().get(0).getId()));
            qFilterList.add(new QFilter("periodlist.fbasedataid", "=", periodMember.getId()));
            // The date compared against is always the first period's start date, not the current
            // period's, so every period is measured against the same cutoff.
            qFilterList.add(new QFilter("reportperiod.startdate", "<", periodMemberList.get(0).getStartDate()));
            int count = TmcDataServiceHelper.count("fpm_report", qFilterList.toArray(new QFilter[0]));
            List<Long> periodIdList = periodMember.getAllChildMember().stream().map(DimMember::getId).collect(Collectors.toList());
            periodIdList.add(periodMember.getId());
            for (Long periodId : periodIdList) {
                // With no earlier matching reports the count is 0, so the version starts at 1; if
                // two periods share a child id, the period handled later overwrites the earlier
                // value.
                versionMap.put(periodId, count + 1);
            }
        }

        return versionMap;
    }
}
