/*
 * Builds a query condition made of dimensions and their value lists. Every add passes through
 * getValueList, which registers the dimension in both maps under the same id. This keeps their
 * insertion orders identical, so getDimensionList and getDimValueList line up by index. Values are
 * deduplicated with equals through a linear contains.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;

/**
 * 查询编制数据的维度条件：维度及该维度的取值列表，按维度加入顺序排列，同一维度的取值去重
 */
public class DimValueListInfo {

    /**
     * 维度id - 维度
     */
    private Map<Long, Dimension> dimensionMap = new LinkedHashMap<>(16);

    /**
     * 维度id - 维度取值
     */
    private Map<Long, List<Object>> dimValueMap = new LinkedHashMap<>(16);

    /**
     * 只加入维度，不加取值
     */
    public void addDimensionValue(Dimension dimension) {
        // Registers the dimension with an empty value list, after which isEmpty returns false.
        getValueList(dimension);
    }

    /**
     * 加入维度的一个取值，已有的取值不重复加入
     */
    public void addDimensionValue(Dimension dimension, Object value) {
        List<Object> valueList = getValueList(dimension);
        // Adding 10, 10 and then 20 gives [10, 20]; each check scans the whole list.
        if (!valueList.contains(value)) {
            valueList.add(value);
        }
    }

    /**
     * 加入维度的多个取值，已有的取值不重复加入
     */
    public void addDimensionListValue(Dimension dimension, Collection<?> values) {
        List<Object> valueList = getValueList(dimension);
        // values must be non-null; duplicates inside values are dropped as well.
        for (Object value : values) {
            if (!valueList.contains(value)) {
                valueList.add(value);
            }
        }
    }

    /**
     * 维度条件中是否已有该维度的该取值
     */
    public boolean contains(Long dimensionId, Object value) {
        List<Object> valueList = dimValueMap.get(dimensionId);
        // An unknown dimension returns false rather than failing.
        return Objects.nonNull(valueList) && valueList.contains(value);
    }

    public boolean isEmpty() {
        // Checks dimensions rather than values, so a dimension with no values still makes the
        // condition non-empty.
        return dimensionMap.isEmpty();
    }

    /**
     * 维度列表，与 {@link #getDimValueList()} 按下标一一对应
     */
    public List<Dimension> getDimensionList() {
        return new ArrayList<>(dimensionMap.values());
    }

    /**
     * 各维度的取值列表，与 {@link #getDimensionList()} 按下标一一对应
     */
    public List<List<Object>> getDimValueList() {
        List<List<Object>> result = new ArrayList<>(dimValueMap.size());
        for (List<Object> valueList : dimValueMap.values()) {
            // Each inner list is copied, so callers cannot change the stored values.
            result.add(new ArrayList<>(valueList));
        }
        return result;
    }

    private List<Object> getValueList(Dimension dimension) {
        // The first Dimension object seen for an id is kept; later objects with the same id only
        // add values.
        dimensionMap.putIfAbsent(dimension.getId(), dimension);
        return dimValueMap.computeIfAbsent(dimension.getId(), k -> new ArrayList<>(8));
    }

    @Override
    public String toString() {
        return "DimValueListInfo{" +
                "dimValueMap=" + dimValueMap +
                '}';
    }
}
