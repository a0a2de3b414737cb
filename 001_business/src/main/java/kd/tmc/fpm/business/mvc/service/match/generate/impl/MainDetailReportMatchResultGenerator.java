/*
 * Post-processes the results of the base generation so that a successful match landing on a detail
 * table points at the main table of the same period instead. Results that failed, have no report
 * data, are already on a main table, or whose period has no group data pass through unchanged.
 */
package kd.tmc.fpm.business.mvc.service.match.generate.impl;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchResult;
import kd.tmc.fpm.business.domain.model.report.ReportData;

public class MainDetailReportMatchResultGenerator extends AbstractDecorationMatchResultGenerator {

    public MainDetailReportMatchResultGenerator(AbstractDecorationMatchResultGenerator matchResultGenerator) {
        super(matchResultGenerator);
    }

    @Override
    List<MatchResult> doGenerate(MatchInfo matchInfo, Map<Long, List<GroupReportData>> reportPeriodGroupReportDataMap) {
        // The base class produces the initial results; only their report data and dimension info
        // are rewritten below, and the list itself is returned as is.
        List<MatchResult> matchResultList = super.doGenerate(matchInfo, reportPeriodGroupReportDataMap);
        for (MatchResult matchResult : matchResultList) {
            if (!matchResult.isSuccess()) {
                continue;
            }
            List<GroupReportData> groupReportDataList = reportPeriodGroupReportDataMap.get(matchResult.getReportPeriod());
            if (EmptyUtil.isEmpty(groupReportDataList)) {
                continue;
            }
            ReportData reportData = matchResult.getReportData();
            if (Objects.isNull(reportData) || reportData.isMainTable()) {
                continue;
            }
            // a detail-table match is redirected to the main table of the same period
            Object periodMemId = reportData.getDimValByDimType(DimensionType.PERIOD);
            for (GroupReportData groupReportData : groupReportDataList) {
                // Sum entries are never targets, and the period check compares the result's period
                // member id with each group entry's period member id one by one.
                if (groupReportData.isSumData() || !Objects.equals(periodMemId, groupReportData.getReportPeriodMemId())) {
                    continue;
                }
                ReportData reportDataOfGroup = groupReportData.getReportData();
                // The first main-table entry of that period wins; if there is none, the result
                // keeps its detail-table data.
                if (reportDataOfGroup.isMainTable()) {
                    matchResult.setReportData(reportDataOfGroup);
                    matchResult.setDimensionInfoBean(groupReportData.getDimensionInfoBean());
                    break;
                }
            }
        }
        return matchResultList;
    }
}
