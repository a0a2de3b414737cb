/*
 * Reduces a plan execute record or a match result to an org id, a subject id and the dimension
 * values other than period and detail, and compares two such combinations. Both public
 * constructors go through one private constructor. It prefers org and subject values read from the
 * report data when they are Long, and otherwise keeps the values passed in. A match result passes
 * no subject, so its subject comes only from its report data.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.service.dto.MatchDataResultDTO;

/**
 * 维度组合：编报主体、计划科目及编制数据除期间、明细维度外的各维度取值。
 * 用于判断上游执行记录与当前匹配到的编制数据是否在同一维度组合上（不区分期间）。
 */
public class DimensionCombination {

    private Long reportOrgId;

    private Long subjectId;

    /**
     * 维度id - 维度取值（不含期间维度、明细维度）
     */
    private Map<Long, Object> dimensionValueMap;

    /**
     * 按执行记录构造，执行记录没有编制数据时只有编报主体与科目
     */
    public DimensionCombination(PlanExecuteRecord planExecuteRecord) {
        // planExecuteRecord must be non-null; its report data may be null.
        this(planExecuteRecord.getReportOrgId(), planExecuteRecord.getSubjectId(), planExecuteRecord.getReportData());
    }

    /**
     * 按匹配结果构造
     */
    public DimensionCombination(MatchDataResultDTO matchDataResultDTO) {
        // The subject starts as null here and is set only if the report data carries a Long
        // subject.
        this(matchDataResultDTO.getReportOrgId(), null, matchDataResultDTO.getReportData());
    }

    private DimensionCombination(Long reportOrgId, Long subjectId, ReportData reportData) {
        // Computed before the org and subject override, from the same report data.
        this.dimensionValueMap = getDimensionValueMap(reportData);
        if (Objects.nonNull(reportData)) {
            Object orgId = reportData.getDimValByDimType(DimensionType.ORG);
            Object subject = reportData.getDimValByDimType(DimensionType.SUBJECTS);
            // Example: with org 1 passed and an org value of 2L in the report data, the result is
            // 2; if the report data holds null or a non-Long value, 1 is kept.
            reportOrgId = orgId instanceof Long ? (Long) orgId : reportOrgId;
            subjectId = subject instanceof Long ? (Long) subject : subjectId;
        }
        this.reportOrgId = reportOrgId;
        this.subjectId = subjectId;
    }

    private static Map<Long, Object> getDimensionValueMap(ReportData reportData) {
        // Null report data or a null dimension list gives an empty map, which isMatch treats as
        // matching any values.
        if (Objects.isNull(reportData) || Objects.isNull(reportData.getDimList())) {
            return Collections.emptyMap();
        }
        List<TemplateDim> dimList = reportData.getDimList();
        List<Object> dimValList = reportData.getDimValList();
        Map<Long, Object> valueMap = new LinkedHashMap<>(dimList.size());
        // Bounding the loop by both sizes means a shorter value list cuts the map short instead of
        // throwing.
        for (int i = 0; i < dimList.size() && i < dimValList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            DimensionType dimType = templateDim.getDimType();
            // Period and detail values are left out, so records from different periods can still
            // match.
            if (dimType.isPeriodDim() || dimType.isDetailDim()) {
                continue;
            }
            valueMap.put(templateDim.getDimensionId(), dimValList.get(i));
        }
        return valueMap;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public Long getSubjectId() {
        return subjectId;
    }

    /**
     * 编报主体、科目一致，且双方都有维度取值时各维度取值一致，视为同一维度组合
     */
    public boolean isMatch(DimensionCombination dimensionCombination) {
        if (Objects.isNull(dimensionCombination)) {
            return false;
        }
        if (!Objects.equals(reportOrgId, dimensionCombination.reportOrgId)) {
            return false;
        }
        if (!Objects.equals(subjectId, dimensionCombination.subjectId)) {
            return false;
        }
        // An empty map on either side makes org and subject enough: a record without report data
        // matches any data with the same org and subject.
        if (dimensionValueMap.isEmpty() || dimensionCombination.dimensionValueMap.isEmpty()) {
            return true;
        }
        // Map equality needs the same keys with equal values, whatever their order.
        return Objects.equals(dimensionValueMap, dimensionCombination.dimensionValueMap);
    }

    @Override
    public String toString() {
        return "DimensionCombination{" +
                "reportOrgId=" + reportOrgId +
                ", subjectId=" + subjectId +
                ", dimensionValueMap=" + dimensionValueMap +
                '}';
    }
}
