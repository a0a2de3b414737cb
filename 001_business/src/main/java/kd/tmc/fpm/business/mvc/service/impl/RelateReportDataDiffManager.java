/*
 * Rebuilds the lock and actual amounts of report data linked to a set of source report data,
 * starting only from each source's lock and actual differences. The constructor gets the relation
 * manager from RelateReportDataManagerFactory, either the one passed in or one chosen from the
 * sources. getReCalculateDagControlAmountCache then clears the related and source data and seeds
 * each source with its differences. The manager recomputes along the dependency graph, and the
 * results are written into a fresh ControlAmountCache. With no sources nothing is computed and an
 * empty cache is returned.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.service.IRelateReportDataManager;
import kd.tmc.fpm.business.mvc.service.control.factory.RelateReportDataManagerFactory;

/**
 * @Description 按差量重新计算关联报表数据的管理类
 *
 */
public class RelateReportDataDiffManager {

    /**
     * 需要更新的数据对象
     */
    private List<ReportData> sourceReportData;

    /**
     * Only these ids receive differences in resetData; all other related data start from cleared
     * amounts.
     */
    private Set<Long> sourceReportDataIds;

    /**
     * 各报表数据的差量金额
     * 只使用锁定、实际值的差量
     */
    private List<ControlAmountCache.AmountInfo> amountInfoList;

    /**
     * 是否需要计算
     */
    private boolean needCalculate;

    /**
     * 是否需要传入自定义计算类 不传则自动根据sourceReportData决定
     */
    private IRelateReportDataManager relateReportDataManager;

    public RelateReportDataDiffManager(List<ReportData> sourceReportData, List<ControlAmountCache.AmountInfo> amountInfoList) {
        this(sourceReportData, amountInfoList, null);
    }

    /**
     * @param sourceReportData 需要更新的报表数据
     * @param amountInfoList 关联的data差量
     * @param relateReportDataManager 需要自定义的关联关系
     */
    public RelateReportDataDiffManager(List<ReportData> sourceReportData, List<ControlAmountCache.AmountInfo> amountInfoList, IRelateReportDataManager relateReportDataManager) {
        this.sourceReportData = sourceReportData;
        this.amountInfoList = amountInfoList;
        // A null or empty source list leaves needCalculate false and both sourceReportDataIds and
        // relateReportDataManager null; getReCalculateDagControlAmountCache returns before using
        // them.
        if (EmptyUtil.isEmpty(sourceReportData)) {
            return;
        }
        this.sourceReportDataIds = sourceReportData.stream().map(ReportData::getId).collect(Collectors.toSet());
        this.relateReportDataManager = RelateReportDataManagerFactory.getUpdateRelateReportDataManager(sourceReportData, relateReportDataManager);
        this.needCalculate = true;
    }

    /**
     * @return 以单个体系内的DAG图重新计算关联单的真实值
     */
    public ControlAmountCache getReCalculateDagControlAmountCache() {
        ControlAmountCache controlAmountCache = new ControlAmountCache();
        if (!needCalculate) {
            return controlAmountCache;
        }
        // 清除所有数据，重新初始化dataMap
        List<ReportData> reportDataList = resetData(controlAmountCache);

        // 按DAG重新计算关联数据
        List<ReportData> updatedReportDataList = relateReportDataManager.reCalculateRelateDataByDAG(reportDataList);

        // 将重新计算的结果写入缓存
        for (ReportData updatedReportData : updatedReportDataList) {
           // The manager's computed hold amounts are written per id into the new cache, which
           // resetData initialised per system.
           controlAmountCache.updateActAmount(updatedReportData.getId(), updatedReportData.getHoldActAmt());
           controlAmountCache.updateLockAmount(updatedReportData.getId(), updatedReportData.getHoldLockAmt());
        }

        return controlAmountCache;
    }

    /**
     * 关联数据可能会出现重复 需要去重
     * @return 需要更新的所有关联单
     */
    private List<ReportData> resetData(ControlAmountCache controlAmountCache) {
        // 需要重新计算实际值的计划
        List<ReportData> relateReportDataListBySource = relateReportDataManager.getRelateReportDataListBySourceCanDiff(this.sourceReportData);

        // The manager's returned list is extended in place with the sources, so it must be
        // mutable, and it may then contain an id twice.
        relateReportDataListBySource.addAll(sourceReportData);
        relateReportDataListBySource.stream().collect(Collectors.groupingBy(ReportData::getSystemId))
                .entrySet().forEach(entry -> controlAmountCache.init(entry.getValue(), entry.getKey()));

        // When the difference list has duplicate ids, the first entry is kept.
        Map<Long, ControlAmountCache.AmountInfo> amountInfoMap = amountInfoList.stream()
                .collect(Collectors.toMap(ControlAmountCache.AmountInfo::getReportDataId, Function.identity(), (a, b) -> a));

        // 已处理的报表数据ID
        Set<Long> distinct = new HashSet<>(relateReportDataListBySource.size());
        // Example: if id 7 appears twice, only its first occurrence is cleared and seeded; the
        // second is skipped but stays in the returned list.
        for (ReportData reportData : relateReportDataListBySource) {
            // 去重，可能会出现一套数据对应2个计划
            if(!distinct.add(reportData.getId())) {
                continue;
            }

            // planAmt is saved before clearAmt and put back afterwards because the dimension
            // recalculation needs it.
            BigDecimal planAmt = reportData.getPlanAmt();
            reportData.clearAmt();
            // 计划值不清空 重新维度计算需要
            reportData.setPlanAmt(planAmt);

            Long reportDataId = reportData.getId();

            // 非源头数据不设置差量 由重新计算得出
            if (!sourceReportDataIds.contains(reportDataId)) {
                continue;
            }

            ControlAmountCache.AmountInfo amountInfo = amountInfoMap.get(reportDataId);

            // A source without a difference entry stays cleared.
            if (EmptyUtil.isEmpty(amountInfo)) {
                continue;
            }

            // Example: source id 7 with lockDiffAmt 50 and actDiffAmt 20 enters the recalculation
            // holding 50 lock and 20 actual.
            reportData.setHoldLockAmt(amountInfo.getLockDiffAmt());
            reportData.setHoldActAmt(amountInfo.getActDiffAmt());
        }
        return relateReportDataListBySource;
    }
}
