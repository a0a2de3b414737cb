/*
 * Chooses which report data each successful period result uses. With nothing chosen yet, it takes
 * the first non-sum group. It then prefers the first group whose data lies in an allocated detail
 * period. In the default chain it is the innermost generator, so it works on results straight from
 * getMatchResultList.
 */
package kd.tmc.fpm.business.mvc.service.match.generate.impl;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchResult;
import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * 生成匹配到的已分配明细期间
 */
public class DetailPeriodMatchResultGenerator extends AbstractDecorationMatchResultGenerator {
    public DetailPeriodMatchResultGenerator(AbstractDecorationMatchResultGenerator matchResultGenerator) {
        super(matchResultGenerator);
    }

    public DetailPeriodMatchResultGenerator() {
    }

    @Override
    List<MatchResult> doGenerate(MatchInfo matchInfo, Map<Long, List<GroupReportData>> reportPeriodGroupReportDataMap) {
        List<MatchResult> matchResultList = super.doGenerate(matchInfo, reportPeriodGroupReportDataMap);
        for (MatchResult matchResult : matchResultList) {
            if (!matchResult.isSuccess()) {
                continue;
            }
            List<GroupReportData> groupReportDataList = reportPeriodGroupReportDataMap.get(matchResult.getReportPeriod());
            if (EmptyUtil.isEmpty(groupReportDataList)) {
                continue;
            }
            // When the result has no report data yet, the first non-sum group supplies it in the
            // loop below.
            ReportData reportData = matchResult.getReportData();
            for (GroupReportData groupReportData : groupReportDataList) {
                // 跳过汇总表数据
                if (groupReportData.isSumData()) {
                    continue;
                }
                // 尚未取到报表数据
                if (Objects.isNull(reportData)) {
                    // 直接取第一个分组下的数据
                    reportData = groupReportData.getReportData();
                    matchResult.setReportData(groupReportData.getReportData());
                    matchResult.setDimensionInfoBean(groupReportData.getDimensionInfoBean());
                    // 已是明细期间数据则结束查找
                    if (groupReportData.isDetailPeriodData()) {
                        break;
                    }
                    continue;
                }
                // Example: for groups [sum, G1 not detail, G2 detail] with no initial data, G1 is
                // taken first, then G2 replaces it and the loop ends. If G1 were detail-period
                // data, the loop would stop at G1.
                if (!groupReportData.isDetailPeriodData()) {
                    continue;
                }
                // 命中已经分配的明细期间
                matchResult.setReportData(groupReportData.getReportData());
                matchResult.setDimensionInfoBean(groupReportData.getDimensionInfoBean());
                break;
            }
        }
        return matchResultList;
    }
}
