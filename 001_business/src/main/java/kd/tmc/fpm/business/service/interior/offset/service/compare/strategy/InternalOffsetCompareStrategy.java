/*
 * Merges multi-rule comparison results so that each distinct set of source ids appears once in the
 * returned list, with the target ids of later duplicates folded into it. The base handleResult
 * runs first and its list is extended. Then resultList is walked in order, and a result whose
 * source ids have all been seen is merged into the most recent earlier entry that covers them
 * instead of being appended.
 */
package kd.tmc.fpm.business.service.interior.offset.service.compare.strategy;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.tmc.fbp.common.compare.data.CompareData;
import kd.tmc.fbp.common.compare.data.CompareRuleGroup;
import kd.tmc.fbp.common.compare.result.CompareResult;
import kd.tmc.fbp.common.compare.strategy.AbstractMultiRuleCompareStrategy;

/**
 * @Description: 内部抵消比较策略
 */
public class InternalOffsetCompareStrategy extends AbstractMultiRuleCompareStrategy {

    public InternalOffsetCompareStrategy(List<CompareRuleGroup> ruleList) {
        super(ruleList, true);
    }

    @Override
    protected List<CompareResult> handleResult(List<CompareResult> resultList, List<CompareData> srcDataList, List<CompareData> tarDataList, CompareRuleGroup compareRuleGrp) {
        List<CompareResult> successList = super.handleResult(resultList, srcDataList, tarDataList, compareRuleGrp);

        // Source ids already appended in this call; it starts empty, so the first result for any
        // set of source ids is always appended.
        Set<Object> processedDataSet = new HashSet<>(tarDataList.size());
        //合并相同数据的比较结果
        for (int i = 0; i < resultList.size(); i++) {
            CompareResult compareResult = resultList.get(i);
            Set<Object> srcIdSet = compareResult.getSrcIdSet();
            if (processedDataSet.containsAll(srcIdSet)) {
                // 合并重复结果，从后往前查找
                for (int j = successList.size() - 1; j >= 0; j--) {
                    CompareResult pre = successList.get(j);
                    if (pre.getSrcIdSet().containsAll(srcIdSet)) {
                        pre.getTarIdSet().addAll(compareResult.getTarIdSet());
                        break;
                    }
                }
            } else {
                processedDataSet.addAll(srcIdSet);
                successList.add(compareResult);
            }
        }
        return successList;
    }
}
