/*
 * Builds a lookup from dimension members to report-data ids for auxiliary-info rows: build drops
 * null and non-auxiliary entries, then buildQueryMap walks each row's dimension list and records
 * the row's id under every (dimension, member) pair except detail dimensions.
 */
package kd.tmc.fpm.business.domain.model.index.generate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * 报表数据维度索引映射生成器
 */
public class DimensionIndexMapGenerator {

    public static ReportDataIndexQueryMap<Long> build(List<ReportData> reportDataList) {
        reportDataList = reportDataList.stream().filter(Objects::nonNull)
                .filter(ReportData::isAuxiliaryInfo).collect(Collectors.toList());
        return buildQueryMap(reportDataList);
    }

    public static ReportDataIndexQueryMap<Long> buildQueryMap(List<ReportData> reportDataList) {
        ReportDataIndexQueryMap<Long> map = new ReportDataIndexQueryMap<>(reportDataList.size());
        for (ReportData reportData : reportDataList) {
            for (int i = 0; i < reportData.getDimList().size(); i++) {
                TemplateDim dim = reportData.getDimList().get(i);
                Long dimensionId = dim.getDimensionId();
                // 明细维度不计入索引
                if (dim.getDimType() == DimensionType.DETAILDIM) {
                    continue;
                }
                // getDimList and getDimValList are read with the same index i, so they must be
                // parallel lists; the value is cast to Long, so a member value of any other type
                // throws ClassCastException.
                Long memberId = (Long) reportData.getDimValList().get(i);
                map.addData(dimensionId, memberId, reportData.getId());
            }
        }
        return map;
    }

}
