/*
 * Holds, for one control strategy, the detail dimensions and the optional dimensions that are
 * controlled under each subject. The add methods merge into a per-subject set, so repeated calls
 * accumulate. The getters return copies, which are empty when the subject has nothing configured.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 管控策略按科目的明细项控制信息：按明细维度控制的维度与按可选（浮动）维度控制的维度
 */
public class DetailControlInfo {

    private ControlStrategy controlStrategy;

    /**
     * 科目id - 按明细项控制的明细维度id
     */
    private Map<Long, Set<Long>> subjectDetailDimIdsMap = new HashMap<>(16);

    /**
     * 科目id - 按明细项控制的可选维度id
     */
    private Map<Long, Set<Long>> subjectOptionalDimIdsMap = new HashMap<>(16);

    public DetailControlInfo(ControlStrategy controlStrategy) {
        this.controlStrategy = controlStrategy;
    }

    public ControlStrategy getControlStrategy() {
        return controlStrategy;
    }

    public void addDetailDims(Set<Long> detailDimIds, Long subjectId) {
        // Adding {1,2} and then {2,3} for subject 5 gives {1,2,3}; the passed set must be non-null
        // because addAll reads it.
        subjectDetailDimIdsMap.computeIfAbsent(subjectId, k -> new HashSet<>(8)).addAll(detailDimIds);
    }

    public void addOptionalDims(Set<Long> optionalDimIds, Long subjectId) {
        // Works the same way as addDetailDims, but for the separate optional-dimension map.
        subjectOptionalDimIdsMap.computeIfAbsent(subjectId, k -> new HashSet<>(8)).addAll(optionalDimIds);
    }

    /**
     * 科目按明细项控制的明细维度，返回副本，调用方可自由修改；未配置时为空集合
     */
    public Set<Long> getDetailDimIds(Long subjectId) {
        return new HashSet<>(subjectDetailDimIdsMap.getOrDefault(subjectId, Collections.emptySet()));
    }

    /**
     * 科目按明细项控制的可选维度，返回副本；未配置时为空集合
     */
    public Set<Long> getOptionalDimIds(Long subjectId) {
        return new HashSet<>(subjectOptionalDimIdsMap.getOrDefault(subjectId, Collections.emptySet()));
    }
}
