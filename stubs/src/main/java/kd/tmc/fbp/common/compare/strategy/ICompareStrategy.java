package kd.tmc.fbp.common.compare.strategy;

import java.util.List;

import kd.tmc.fbp.common.compare.data.CompareData;
import kd.tmc.fbp.common.compare.result.CompareResult;

/**
 * Stand-in for the treasury base library's compare strategy: pairs source rows with target rows.
 */
public interface ICompareStrategy {

    List<CompareResult> compare(List<CompareData> srcDataList, List<CompareData> tarDataList);
}
