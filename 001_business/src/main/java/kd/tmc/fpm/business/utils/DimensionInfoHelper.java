/*
 * Builds DimensionInfoBean dimension combinations from report data and reads and matches its
 * detail-dimension values. Every getDimensionInfoBean overload ends in the list-based version.
 * That version pairs dimList and dimValList by index and keeps only the dimensions its predicate
 * accepts; the template overloads add a test that the dimension id belongs to the template.
 * getDetailDimValueMap and getDetailFieldMatchFilter share isEmptyValue, so null, a blank string
 * and Long 0 count as one "empty" for both. getScoreByDimensionType gives a sort score that places
 * main dimension types before detail dimensions.
 */
package kd.tmc.fpm.business.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * 维度信息帮助类：由报表数据构建维度组合(DimensionInfoBean)，取明细维度值等
 */
public class DimensionInfoHelper {

    /**
     * 明细维度的排序分值起点，明细维度排在所有主维度之后
     */
    private static final int DETAIL_DIM_SCORE_BASE = 100;

    /**
     * 报表数据的全部维度组合（值为空的维度不计入）
     */
    public static DimensionInfoBean getDimensionInfoBean(ReportData reportData) {
        return getDimensionInfoBean(reportData.getDimList(), reportData.getDimValList(), templateDim -> true);
    }

    /**
     * 报表数据在模板维度范围内的维度组合
     */
    public static DimensionInfoBean getDimensionInfoBean(ReportData reportData, ReportTemplate template) {
        return getDimensionInfoBean(reportData, template, templateDim -> true);
    }

    /**
     * 报表数据在模板维度范围内、且满足过滤条件的维度组合
     */
    public static DimensionInfoBean getDimensionInfoBean(ReportData reportData, ReportTemplate template, Predicate<TemplateDim> filter) {
        // The template's dimension ids are collected into a set once. Each dimension test is then
        // a hash lookup rather than a scan of the template.
        Set<Long> templateDimIdSet = template.getAllTemplateDim().stream()
                .map(TemplateDim::getDimensionId)
                .collect(Collectors.toSet());
        return getDimensionInfoBean(reportData.getDimList(), reportData.getDimValList(),
                templateDim -> templateDimIdSet.contains(templateDim.getDimensionId()) && filter.test(templateDim));
    }

    /**
     * 按过滤条件构建维度组合
     */
    public static DimensionInfoBean getDimensionInfoBeanByFilter(ReportData reportData, Predicate<TemplateDim> filter) {
        return getDimensionInfoBean(reportData.getDimList(), reportData.getDimValList(), filter);
    }

    /**
     * 由维度列表和按相同顺序排列的维度值列表构建维度组合；值为空的维度、重复的维度不计入
     */
    public static DimensionInfoBean getDimensionInfoBean(List<TemplateDim> dimList, List<Object> dimValList, Predicate<TemplateDim> filter) {
        DimensionInfoBean dimensionInfoBean = new DimensionInfoBean();
        // With either list null, the result is an empty bean rather than an exception.
        if (dimList == null || dimValList == null) {
            return dimensionInfoBean;
        }
        // The lists are paired by position, and iteration stops at the shorter one. Extra
        // dimensions or extra values beyond that point are ignored.
        for (int i = 0; i < dimList.size() && i < dimValList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            if (templateDim == null || !filter.test(templateDim)) {
                continue;
            }
            // Any handling of empty values or repeated ids is done by addDimensionInfo. This loop
            // adds every non-null dimension that passes the filter.
            dimensionInfoBean.addDimensionInfo(templateDim.getDimensionId(), dimValList.get(i));
        }
        return dimensionInfoBean;
    }

    /**
     * 替换维度组合中某维度的值，维度不存在时添加
     */
    public static void replaceDimValue(DimensionInfoBean dimensionInfoBean, Long dimensionId, Object newVal) {
        dimensionInfoBean.replaceValueIfContains(dimensionId, newVal);
    }

    /**
     * 下级报表数据的维度组合，组织维度替换为汇总组织，用于在汇总表中查找对应数据
     */
    public static DimensionInfoBean replaceSumOrgFromDownDimensionInfo(ReportData reportData, Long sumOrgMemberId) {
        DimensionInfoBean dimensionInfoBean = getDimensionInfoBean(reportData);
        // Only the first non-null dimension of type ORG is replaced, and only if the bean already
        // contains it. With no ORG dimension, the bean is returned unchanged.
        reportData.getDimList().stream()
                .filter(Objects::nonNull)
                .filter(templateDim -> templateDim.getDimType() == DimensionType.ORG)
                .findFirst()
                .ifPresent(orgDim -> dimensionInfoBean.replaceValueIfContains(orgDim.getDimensionId(), sumOrgMemberId));
        return dimensionInfoBean;
    }

    /**
     * 报表数据的明细维度值（含空值）
     *
     * @param detailDimIds 明细维度ID
     * @return 维度ID -> 维度值
     */
    public static Map<Long, Object> getDetailDimValueMap(ReportData reportData, Collection<Long> detailDimIds) {
        return getDetailDimValueMap(reportData, detailDimIds, true);
    }

    /**
     * 报表数据的明细维度值
     *
     * @param detailDimIds  明细维度ID
     * @param containsEmpty 是否包含值为空的维度，为 true 时数据上没有值的维度以 null 值放入
     * @return 维度ID -> 维度值
     */
    public static Map<Long, Object> getDetailDimValueMap(ReportData reportData, Collection<Long> detailDimIds, boolean containsEmpty) {
        // The map is pre-sized to the number of ids, and to zero when the collection is null.
        Map<Long, Object> detailDimValueMap = new HashMap<>(detailDimIds == null ? 0 : detailDimIds.size());
        if (EmptyUtil.isEmpty(detailDimIds)) {
            return detailDimValueMap;
        }
        for (Long detailDimId : detailDimIds) {
            Object dimVal = reportData.getDimValByDimensionId(detailDimId);
            // An "empty" value is left out of the map, or stored as null when containsEmpty is
            // true. For example, a detail value of Long 0 with containsEmpty true is stored as
            // null.
            if (isEmptyValue(dimVal)) {
                if (containsEmpty) {
                    detailDimValueMap.put(detailDimId, null);
                }
                continue;
            }
            detailDimValueMap.put(detailDimId, dimVal);
        }
        return detailDimValueMap;
    }

    /**
     * 明细字段匹配：报表数据的各明细维度值与给定值一致（空值只与空值匹配）
     */
    public static Predicate<ReportData> getDetailFieldMatchFilter(Map<Long, Object> detailDimValueMap) {
        return reportData -> {
            if (EmptyUtil.isEmpty(detailDimValueMap)) {
                return true;
            }
            for (Map.Entry<Long, Object> entry : detailDimValueMap.entrySet()) {
                Object dimVal = reportData.getDimValByDimensionId(entry.getKey());
                Object expectVal = entry.getValue();
                // An expected empty value matches only data whose value is also empty. For
                // example, an expected null matches stored data of "", "  " or 0L.
                if (isEmptyValue(expectVal)) {
                    if (!isEmptyValue(dimVal)) {
                        return false;
                    }
                    continue;
                }
                // Values are compared as strings, so a Long 5 on the data matches an expected "5".
                // This lets values of different types compare equal when their text is the same.
                if (isEmptyValue(dimVal) || !Objects.equals(String.valueOf(expectVal), String.valueOf(dimVal))) {
                    return false;
                }
            }
            return true;
        };
    }

    /**
     * 维度排序分值：主维度按维度类型的顺序，明细维度排在主维度之后并按明细类型的顺序
     */
    public static int getScoreByDimensionType(Dimension dimension) {
        DimensionType dimType = dimension.getDimType();
        if (dimType == null) {
            return Integer.MAX_VALUE;
        }
        if (dimType == DimensionType.DETAILDIM) {
            // A detail dimension scores 100 plus its detail type's ordinal; for example, ordinal 2
            // gives 102. A detail dimension without a detail type gets 100 plus the count of
            // detail types, which places it after every typed detail dimension.
            return dimension.getDetailDimType() == null ? DETAIL_DIM_SCORE_BASE + DetailDimType.values().length
                    : DETAIL_DIM_SCORE_BASE + dimension.getDetailDimType().ordinal();
        }
        // A dimension with no type scores Integer.MAX_VALUE above, so it sorts last.
        return dimType.ordinal();
    }

    private static boolean isEmptyValue(Object val) {
        // Long 0 counts as empty, the same as null or a blank string. Other numeric types, such as
        // Integer 0, do not.
        return val == null || (val instanceof String && ((String) val).trim().isEmpty())
                || (val instanceof Long && (Long) val == 0L);
    }
}
