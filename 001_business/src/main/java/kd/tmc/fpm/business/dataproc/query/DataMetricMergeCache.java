/*
 * Caches values by group key and then by DimensionInfoBean, so data for a dimension member
 * combination can be stored once and read back within its group; getAllData flattens every group
 * into one list.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * 维度信息为维度成员组合，取,分割，以取数顺序为维 如果 维序为：
 * A维度 a->(0)
 * B维度 b->(1)
 * d 为 dimension集合
 * g 为 group集合
 * 例如 ： 1,2,3,4->d
 *       (1,2),(3,4) ->g
 *
 */
public class DataMetricMergeCache<T,V> {
    /**
     * 分组 -> (维度成员组合 -> 数据)
     */
    private Map<T, Map<DimensionInfoBean, V>> cache;

    public DataMetricMergeCache() {
        cache = new HashMap<>(256);
    }
    public DataMetricMergeCache(int size) {
        cache = new HashMap<>(size);
    }

    /**
     * Reading an unknown group creates an empty inner map for it, so lookups also add groups.
     */
    public V get(DimensionInfoBean dimensionInfoBean, T group) {
        return cache.computeIfAbsent(group, k -> new HashMap<>(128))
                .get(dimensionInfoBean);
    }

    /**
     * The first value stored for a combination wins, and the group supplier is called on every
     * call.
     */
    public void addCache(DimensionInfoBean dimensionInfoBean, V data,Supplier<T> group) {
        cache.computeIfAbsent(group.get(), k -> new HashMap<>(128))
                .putIfAbsent(dimensionInfoBean, data);
    }

    public List<V> getAllData() {
        return cache.values().stream()
                .map(Map::values)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }


}
