/*
 * Adjusts the results built by the wrapped generators. For each successful period result that
 * already holds report data, it reads that data's period dimension value. It then looks for a
 * non-sum, non-main-table group of the same period that matched detail dimensions and whose report
 * period member equals that value. If one is found, the result switches to that group's report
 * data, dimension values and detail-dimension bitmap.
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

/**
 * 匹配结果生成器，生成 {@link MatchResult}
 */
public class AccurateMatchResultGenerator extends AbstractDecorationMatchResultGenerator {
    public AccurateMatchResultGenerator(AbstractDecorationMatchResultGenerator matchResultGenerator) {
        super(matchResultGenerator);
    }

    @Override
    List<MatchResult> doGenerate(MatchInfo matchInfo, Map<Long, List<GroupReportData>> reportPeriodGroupReportDataMap) {
        List<MatchResult> matchResultList = super.doGenerate(matchInfo, reportPeriodGroupReportDataMap);
        for (MatchResult matchResult : matchResultList) {
            if (!matchResult.isSuccess()) {
                continue;
            }
            // The groups come from the same map the results were built from, so looking up by the
            // result's period key finds the groups behind it.
            List<GroupReportData> groupReportDataList = reportPeriodGroupReportDataMap.get(matchResult.getReportPeriod());
            if (EmptyUtil.isEmpty(groupReportDataList)) {
                continue;
            }
            ReportData reportData = matchResult.getReportData();
            if (Objects.isNull(reportData)) {
                continue;
            }
            // 只有精确期间匹配才生效，其它逻辑不变
            Object periodMemId = reportData.getDimValByDimType(DimensionType.PERIOD);
            for (GroupReportData groupReportData : groupReportDataList) {
                // 跳过汇总表、主表及未匹配明细的数据
                if (groupReportData.isSumData() || groupReportData.getReportData().isMainTable() || !groupReportData.isMatchedDetail()) {
                    continue;
                }
                // The first qualifying group in list order wins, and any later ones are ignored.
                if (groupReportData.isMatchedDetail() && Objects.equals(groupReportData.getReportPeriodMemId(), periodMemId)) {
                    // 命中精确期间的数据
                    matchResult.setReportData(groupReportData.getReportData());
                    matchResult.setDimensionInfoBean(groupReportData.getDimensionInfoBean());
                    matchResult.setMatchedDetailDim(groupReportData.getDetailDimBitMap());
                    break;
                }
            }
        }
        return matchResultList;
    }
}
