/*
 * Maps each planning system's custom dimensions to storage slots 1 to 3 by ascending id. It also
 * maps those slots to the extmem field names on plan rows and on adjustment rows.
 * loadCustomDimSeqMap runs the query, and the reverse-map and by-id methods are built on it, so
 * all three agree on the slot numbers.
 */
package kd.tmc.fpm.business.service.dimension.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.service.dimension.ICustomDimSeqService;

/**
 * 自定义维度存储序号服务实现
 * 体系下的自定义维度按id（创建先后）排序，依次对应存储序号1、2、3
 */
public class CustomDimSeqServiceImpl implements ICustomDimSeqService {

    /**
     * 存储序号 -> 计划表主维度分录的自定义维度字段
     */
    public static final Map<Integer, String> seq2ReportCustomPropertyMap;

    /**
     * 存储序号 -> 计划调整单主分录的自定义维度字段
     */
    public static final Map<Integer, String> seq2AdjustReportCustomPropertyMap;

    /**
     * 计划调整单主分录的自定义维度字段 -> 存储序号
     */
    public static final Map<String, Integer> adjustReportCustomProperty2SeqMap;

    /**
     * 可存储的自定义维度个数
     */
    private static final int MAX_CUSTOM_DIM_COUNT = 3;

    static {
        // Built once and wrapped as unmodifiable: slot 2 maps to extmem2 on plan rows and to
        // main_extmem2 on adjustment rows, and main_extmem2 maps back to 2.
        Map<Integer, String> reportPropMap = new HashMap<>(4);
        Map<Integer, String> adjustPropMap = new HashMap<>(4);
        Map<String, Integer> adjustProp2SeqMap = new HashMap<>(4);
        for (int seq = 1; seq <= MAX_CUSTOM_DIM_COUNT; seq++) {
            reportPropMap.put(seq, "extmem" + seq);
            adjustPropMap.put(seq, "main_extmem" + seq);
            adjustProp2SeqMap.put("main_extmem" + seq, seq);
        }
        seq2ReportCustomPropertyMap = Collections.unmodifiableMap(reportPropMap);
        seq2AdjustReportCustomPropertyMap = Collections.unmodifiableMap(adjustPropMap);
        adjustReportCustomProperty2SeqMap = Collections.unmodifiableMap(adjustProp2SeqMap);
    }

    @Override
    public Map<Long, Integer> loadCustomDimSeqMap(Long systemId) {
        // When EmptyUtil deems the system id empty, an empty map is returned without a query.
        if (EmptyUtil.isEmpty(systemId)) {
            return new HashMap<>(0);
        }
        // The system's custom dimensions are sorted by id, so older dimensions take the lower
        // slots.
        DynamicObjectCollection customDims = QueryServiceHelper.query("fpm_dimension", "id",
                new QFilter[]{new QFilter("bodysystem", "=", systemId),
                        new QFilter("basedata", "=", DimensionType.CUSTOM.getNumber())}, "id");
        Map<Long, Integer> customDimSeqMap = new LinkedHashMap<>(4);
        int seq = 1;
        for (DynamicObject customDim : customDims) {
            // Only the first three get slots; a fourth or later dimension is left out of the map.
            if (seq > MAX_CUSTOM_DIM_COUNT) {
                break;
            }
            customDimSeqMap.put(customDim.getLong("id"), seq++);
        }
        return customDimSeqMap;
    }

    @Override
    public Map<Integer, Long> loadSeqCustomDimMap(Long systemId) {
        // Inverts the id-to-slot map; with dimensions 501 and 502 it gives slot 1 to 501 and slot
        // 2 to 502.
        Map<Integer, Long> seqCustomDimMap = new LinkedHashMap<>(4);
        loadCustomDimSeqMap(systemId).forEach((dimId, seq) -> seqCustomDimMap.put(seq, dimId));
        return seqCustomDimMap;
    }

    @Override
    public Map<Long, Integer> loadCustomDimSeqMapByIds(List<Long> customDimIds) {
        if (EmptyUtil.isEmpty(customDimIds)) {
            return new HashMap<>(0);
        }
        // Finds the system of each requested dimension, then computes each system's slots once and
        // keeps only the requested ids.
        DynamicObjectCollection dims = QueryServiceHelper.query("fpm_dimension", "id,bodysystem",
                new QFilter[]{new QFilter("id", "in", customDimIds)});
        Set<Long> systemIds = dims.stream().map(dy -> dy.getLong("bodysystem")).collect(Collectors.toSet());
        Map<Long, Integer> customDimSeqMap = new HashMap<>(customDimIds.size());
        for (Long systemId : systemIds) {
            loadCustomDimSeqMap(systemId).forEach((dimId, seq) -> {
                // Ids that are unknown, or that fall past the third slot of their system, get no
                // entry.
                if (customDimIds.contains(dimId)) {
                    customDimSeqMap.put(dimId, seq);
                }
            });
        }
        return customDimSeqMap;
    }
}
