package kd.tmc.fbp.common.compare;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.tmc.fbp.common.compare.data.CompareData;
import kd.tmc.fbp.common.compare.result.CompareResult;
import kd.tmc.fbp.common.compare.strategy.ICompareStrategy;

/**
 * Stand-in for the treasury base library's compare engine: holds source and target rows (maps of
 * field values with an "id") and compares them by a strategy.
 */
public class CompareEngine {

    private final List<CompareData> srcDataList = new ArrayList<>();
    private final List<CompareData> tarDataList = new ArrayList<>();

    public CompareEngine(List<Map<String, Object>> srcDataList, List<Map<String, Object>> tarDataList) {
        for (Map<String, Object> m : srcDataList) {
            this.srcDataList.add(new CompareData(m));
        }
        for (Map<String, Object> m : tarDataList) {
            this.tarDataList.add(new CompareData(m));
        }
    }

    public List<CompareResult> compare(ICompareStrategy strategy) {
        return strategy.compare(srcDataList, tarDataList);
    }
}
