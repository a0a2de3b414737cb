/*
 * Extends the analysis report data build with derived metric values. After the inherited rebuild,
 * it fills each report row's metric value map. Then, for every metric member that defines a valStr
 * expression, it evaluates that expression against the row and stores the result under the
 * member's id.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.MetricValueUtils;

/**
 * @description 计算指标值Map填充报表数据构建
 */
public class MetricValueMapFillReportDataBuildService extends AbstractAnalysisReportDataBuildService {
    public MetricValueMapFillReportDataBuildService(AbstractAnalysisReportDataBuildService abstractAnalysisReportDataBuildService) {
        super(abstractAnalysisReportDataBuildService);
    }

    @Override
    protected void rebuildData() {
        super.rebuildData();
        List<ReportData> reportDataList = analysisReport.getReportDataList();
        Dimension metricDimension = system.getMainDimensionByDimType(DimensionType.METRIC);
        // The members with a non-empty valStr are collected once, outside the row loop, and reused
        // for every row.
        List<MetricMember> metricMemberList = metricDimension.getAllDimMemberList().stream()
                .map(MetricMember.class::cast)
                // 只有定义了valStr的指标才进行填充值
                .filter(metricMember -> EmptyUtil.isNoEmpty(metricMember.getValStr()))
                .collect(Collectors.toList());


        for (ReportData reportData : reportDataList) {
            // The map is filled for every row, even when no metric has an expression to evaluate.
            MetricValueUtils.fillMetricValMap(reportData, analysisReport);
            if (EmptyUtil.isEmpty(metricMemberList)) {
                continue;
            }

            for (MetricMember metricMember : metricMemberList) {
                // 处理百分比
                BigDecimal evalMetricValue = CommonUtils.getBigDecimalValue(MetricValueUtils.evalMetricValue(metricMember.getValStr(), reportData));
                if (metricMember.getDataType().isPercent()) {
                    // Dividing by one at scale 2 with HALF_UP only rounds the value: 12.345
                    // becomes 12.35 and 7 becomes 7.00.
                    evalMetricValue = evalMetricValue.divide(BigDecimal.ONE, 2, BigDecimal.ROUND_HALF_UP);
                }
                reportData.putMetricVal(metricMember.getId(), evalMetricValue);
            }
        }

    }

}
