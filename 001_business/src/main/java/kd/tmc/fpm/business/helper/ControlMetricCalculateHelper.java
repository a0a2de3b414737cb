/*
 * Finds the metric member of a given template metric type in a fund plan system, with an optional
 * per-thread cache. The cache exists only between set() and remove(). Without set(), each call
 * goes straight to MetricValueUtils. With it, the first lookup for each system and type scans the
 * system's metric dimension and stores the member it finds.
 */
package kd.tmc.fpm.business.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.utils.MetricValueUtils;

/**
 * 控制度量计算 提供ThreadLocal缓存
 */
public class ControlMetricCalculateHelper {

    /**
     * Null by default, which means caching is off for this thread; the map is keyed by system id,
     * then by metric type.
     */
    private static ThreadLocal<Map<Long, Map<TemplateMetricType, MetricMember>>> systemMetricTypeThreadLocal = ThreadLocal.withInitial(() -> null);

    public static MetricMember getMetricMember(FundPlanSystem system, TemplateMetricType templateMetricType) {
        Map<Long, Map<TemplateMetricType, MetricMember>> systemMetricMap = systemMetricTypeThreadLocal.get();

        if (systemMetricMap == null) {
            return MetricValueUtils.getMetricMember(system, templateMetricType);
        }

        Map<TemplateMetricType, MetricMember> metricTypeMetricMemberMap = systemMetricMap.computeIfAbsent(system.getId(), k -> new HashMap<>(8));

        MetricMember metricMemberCache = metricTypeMetricMemberMap.get(templateMetricType);
        // A cached member is returned without rescanning the dimension.
        if (EmptyUtil.isNoEmpty(metricMemberCache)) {
            return metricMemberCache;
        }
        Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);
        if (EmptyUtil.isEmpty(metricDim)) {
            throw new KDBizException(String.format(ResManager.loadKDString("体系【%1$s】，没有初始化度量值维度，请确认。", "ControlMetricCalculateHelper_0", "tmc-fpm-business"),
                    system.getName()));
        }
        // The first member of the requested type wins; every member of the metric dimension is
        // cast to MetricMember, so a member of any other class throws ClassCastException.
        Optional<MetricMember> first = metricDim.getAllDimMemberList().stream()
                .map(MetricMember.class::cast)
                .filter(metricMember -> metricMember.getTemplateMetricType() == templateMetricType)
                .findFirst();
        // A missing type raises a business error rather than returning null, and nothing is cached
        // for it.
        if (first.isPresent() == false) {
            throw new KDBizException(String.format(ResManager.loadKDString("体系【%1$s】，找不到度量值类型【%2$s】的度量，请确认。", "ControlMetricCalculateHelper_1", "tmc-fpm-business"),
                    system.getName(), templateMetricType.getName()));
        }
        MetricMember metricMember = first.get();
        metricTypeMetricMemberMap.put(templateMetricType, metricMember);
        return metricMember;
    }

    /**
     * Clears this thread's cache, so later calls on the thread fall back to uncached lookups.
     */
    public static void remove() {
        systemMetricTypeThreadLocal.remove();
    }

    /**
     * Starts a fresh, empty cache for this thread and drops any earlier one.
     */
    public static void set() {
        systemMetricTypeThreadLocal.set(new HashMap<>(8));
    }
}
