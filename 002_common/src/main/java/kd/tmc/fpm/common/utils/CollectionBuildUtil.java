/*
 * Builds the Cartesian product of a list of lists; each combination keeps the order of the outer
 * list.
 */
package kd.tmc.fpm.common.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * @description: 集合构造工具
 */
public class CollectionBuildUtil {

    /**
     * 笛卡尔积：[[1,2],[3,4,5]] 得到 6 组 [1,3],[1,4],[1,5],[2,3],[2,4],[2,5]
     */
    public static <T> List<List<T>> descartes(List<List<T>> dimValues) {
        List<List<T>> result = new ArrayList<>();
        // Starting from one empty combination makes an empty input give a single empty list. Any
        // empty inner list leaves next empty, so the whole result is empty.
        result.add(new ArrayList<>());
        for (List<T> values : dimValues) {
            List<List<T>> next = new ArrayList<>(result.size() * Math.max(values.size(), 1));
            for (List<T> prefix : result) {
                for (T value : values) {
                    List<T> combination = new ArrayList<>(prefix);
                    combination.add(value);
                    next.add(combination);
                }
            }
            result = next;
        }
        return result;
    }
}
