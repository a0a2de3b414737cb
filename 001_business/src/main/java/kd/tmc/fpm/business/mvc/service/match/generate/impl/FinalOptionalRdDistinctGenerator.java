/*
 * Runs last in the default generator chain, after the inner generators have settled the matched
 * report data. For each successful result it removes any optional report whose id is among the
 * result's matched ids, so no report is listed as both matched and optional.
 */
package kd.tmc.fpm.business.mvc.service.match.generate.impl;

import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchResult;
import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * 最终匹配结果的可选报表中剔除已匹配的报表
 */
public class FinalOptionalRdDistinctGenerator extends AbstractDecorationMatchResultGenerator {
    public FinalOptionalRdDistinctGenerator(AbstractDecorationMatchResultGenerator matchResultGenerator) {
        super(matchResultGenerator);
    }

    @Override
    List<MatchResult> doGenerate(MatchInfo matchInfo, Map<Long, List<GroupReportData>> reportPeriodGroupReportDataMap) {
        List<MatchResult> matchResultList = super.doGenerate(matchInfo, reportPeriodGroupReportDataMap);
        for (MatchResult matchResult : matchResultList) {
            // Failed results keep their optional list as it is.
            if (!matchResult.isSuccess()) {
                continue;
            }
            List<ReportData> optionalReportDataList = matchResult.getOptionalReportDataList();
            // removeIf changes the list returned by getOptionalReportDataList, so the removal
            // reaches the result only if that getter hands back the result's own list.
            optionalReportDataList.removeIf(rd -> matchResult.getMatchedReportDataIds().contains(rd.getId()));
        }
        return matchResultList;
    }
}
