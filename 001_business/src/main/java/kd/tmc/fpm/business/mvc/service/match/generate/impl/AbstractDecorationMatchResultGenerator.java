/*
 * Base for a chain of result generators. When built around another generator, doGenerate simply
 * forwards the period-grouped map to it. Only the innermost generator, which has no delegate,
 * builds results itself through getMatchResultList. Subclasses call super.doGenerate and then
 * adjust the returned list, so their changes apply from the innermost wrapper outward.
 * getMatchResultList creates one MatchResult per report period and collects its groups' matched,
 * same-dimension and optional report data.
 */
package kd.tmc.fpm.business.mvc.service.match.generate.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchResult;
import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * 匹配结果生成器，生成 {@link MatchResult}
 */
public class AbstractDecorationMatchResultGenerator extends AbstractMatchResultGenerator {

    /**
     * Wrapped generator, which is null for the innermost one.
     */
    private AbstractDecorationMatchResultGenerator matchResultGenerator;

    public AbstractDecorationMatchResultGenerator(AbstractDecorationMatchResultGenerator matchResultGenerator) {
        this.matchResultGenerator = matchResultGenerator;
    }

    public AbstractDecorationMatchResultGenerator() {
    }

    @Override
    List<MatchResult> doGenerate(MatchInfo matchInfo, Map<Long, List<GroupReportData>> reportPeriodGroupReportDataMap) {
        if (Objects.nonNull(this.matchResultGenerator)) {
            // Forwarding calls the delegate's doGenerate, so getMatchResultList only ever runs in
            // the innermost generator of a chain.
            return this.matchResultGenerator.doGenerate(matchInfo, reportPeriodGroupReportDataMap);
        }
        List<MatchResult> matchResultList = getMatchResultList(matchInfo, reportPeriodGroupReportDataMap);
        return matchResultList;
    }

    protected List<MatchResult> getMatchResultList(MatchInfo matchInfo, Map<Long, List<GroupReportData>> reportPeriodGroupReportDataMap) {
        List<MatchResult> matchResultList = new ArrayList<>(8);
        for (Map.Entry<Long, List<GroupReportData>> entry : reportPeriodGroupReportDataMap.entrySet()) {
            MatchResult matchResult = new MatchResult();
            matchResult.setReportPeriod(entry.getKey());
            matchResult.setUniqueKey(matchInfo.getUniqueId());
            matchResult.setMatchRule(matchInfo.getMatchRule());
            matchResult.setBillBizInfo(matchInfo.getBillBizInfo());
            List<GroupReportData> groupReportDataList = entry.getValue();
            for (GroupReportData groupReportData : groupReportDataList) {
                // The first group with an exception sets it on the period's result and stops
                // reading further groups. Data already added from earlier groups stays on the
                // result.
                if (groupReportData.hasException()) {
                    matchResult.setMatchException(groupReportData.getMatchException());
                    break;
                }
                // The list is copied so that removing the main report below leaves the group's own
                // list untouched.
                List<ReportData> reportDataList = new ArrayList<>(groupReportData.getReportDataList());
                // 找不到报表，则跳过
                if (EmptyUtil.isEmpty(reportDataList)) {
                    continue;
                }
                // Example: a group list [R1, R2, R3] with main report R2 adds R2 as matched and
                // [R1, R3] as same-dimension data.
                ReportData reportData = groupReportData.getReportData();
                matchResult.addMatchedReportData(reportData);
                // 这里要把主报表从同类报表中排除
                reportDataList.remove(reportData);
                matchResult.addSameDimReportDataList(reportDataList);
                groupReportData.getOptionalReportDataList().forEach(matchResult::addOptionalReportData);
            }
            // A result is added for every period, even when all of its groups were skipped as
            // empty.
            matchResultList.add(matchResult);
        }
        return matchResultList;
    }
}
