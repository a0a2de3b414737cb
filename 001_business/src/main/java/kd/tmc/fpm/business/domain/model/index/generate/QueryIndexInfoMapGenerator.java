/*
 * Builds a QueryIndexInfo pairing a dimension-member index with an id-to-object map. getWarpBeans
 * gives report rows lacking an id a generated global id and wraps each with its dimension info;
 * buildIndex then indexes every object passing a filter under each of its members, skipping
 * dimensions the id filter rejects. The build variant skips the given system's detail dimensions,
 * and by default only non-auxiliary rows are kept.
 */
package kd.tmc.fpm.business.domain.model.index.generate;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.WarpBean;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * 查询索引信息生成器
 */
public class QueryIndexInfoMapGenerator {

    public static <V> QueryIndexInfo<V, ReportData> buildReportDataIndex(List<ReportData> reportDataList, FundPlanSystem system) {
        List<WarpBean<V, ReportData>> warpBeanList = getWarpBeans(reportDataList);
        // Keeps only non-auxiliary rows, the opposite selection from
        // DimensionIndexMapGenerator.build.
        return build(warpBeanList, system, rd -> !rd.isAuxiliaryInfo());
    }

    public static <V> QueryIndexInfo<V, ReportData> buildReportDataIndex(List<ReportData> reportDataList, FundPlanSystem system, Predicate<ReportData> predicate) {
        List<WarpBean<V, ReportData>> warpBeanList = getWarpBeans(reportDataList);
        return build(warpBeanList, system, predicate);
    }

    /**
     * reportDataFilter keeps rows for which it is true, while dimIdFilter skips the dimensions for
     * which it is true.
     */
    public static <V> QueryIndexInfo<V, ReportData> buildReportDataIndexByPredicate(List<ReportData> reportDataList, Predicate<ReportData> reportDataFilter, Predicate<Long> dimIdFilter) {
        List<WarpBean<V, ReportData>> warpBeanList = getWarpBeans(reportDataList);
        return buildIndex(warpBeanList, reportDataFilter, dimIdFilter);
    }

    private static <V> List<WarpBean<V, ReportData>> getWarpBeans(List<ReportData> reportDataList) {
        List<WarpBean<V, ReportData>> warpBeanList = new ArrayList<>(reportDataList.size());
        int count = reportDataList.size();
        Deque<Long> idQueue = new LinkedList<>();
        if(count > 0) {
            // One id per row is requested in a single call even when only some rows lack an id;
            // rows that already have one keep it and unused ids are dropped.
            long[] idArr = DB.genGlobalLongIds(count);
            for (long id : idArr) {
                idQueue.offer(id);
            }
        }
        for (ReportData reportData : reportDataList) {
            // 先给id
            if(EmptyUtil.isEmpty(reportData.getId())) {
                reportData.setId(idQueue.poll());
            }
            DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBean(reportData);
            // The report id becomes the key through an unchecked cast to V.
            WarpBean<V, ReportData> warpBean = new WarpBean<>((V) reportData.getId(), dimensionInfoBean, reportData);
            warpBeanList.add(warpBean);
        }
        return warpBeanList;
    }

    public static <V, T> QueryIndexInfo<V, T> build(List<WarpBean<V, T>> warpBeanList, FundPlanSystem system, Predicate<T> warpBeanFilter) {
        // Detail dimensions are left out of the index here, as the other generators also skip
        // DETAILDIM.
        Set<Long> detailDimIds = system.getDimList().stream()
                .filter(item -> item.getDimType() == DimensionType.DETAILDIM)
                .map(Dimension::getId)
                .collect(Collectors.toSet());

        return buildIndex(warpBeanList, warpBeanFilter, detailDimIds::contains);
    }

    private static <V, T> QueryIndexInfo<V, T> buildIndex(List<WarpBean<V, T>> warpBeanList, Predicate<T> warpBeanFilter, Predicate<Long> dimensionIdFilter) {

        ReportDataIndexQueryMap<V> map = new ReportDataIndexQueryMap<>(warpBeanList.size());
        Map<V, T> dataMap = new HashMap<>(warpBeanList.size());
        for (WarpBean<V, T> warpBean : warpBeanList) {
            if (!warpBeanFilter.test(warpBean.getBean())) {
                continue;
            }
            DimensionInfoBean dimensionInfoBean = warpBean.getDimensionInfoBean();
            List<Long> dimensionIdList = dimensionInfoBean.getDimensionIdList();
            // memberIdList is read with the same index as dimensionIdList, and each member value
            // is cast to Long.
            List<Object> memberIdList = dimensionInfoBean.getMemberIdList();
            for (int i = 0; i < dimensionIdList.size(); i++) {
                Long dimensionId = dimensionIdList.get(i);
                if (dimensionIdFilter.test(dimensionId)) {
                    continue;
                }
                Long memberId = (Long) memberIdList.get(i);
                map.addData(dimensionId, memberId, warpBean.getId());
                // The object enters dataMap only once one of its dimensions passes the filter, so
                // an object whose dimensions are all skipped is absent from dataMap though it
                // passed warpBeanFilter; repeated puts for the same id just overwrite with the
                // same object.
                dataMap.put(warpBean.getId(), warpBean.getBean());
            }
        }
        return new QueryIndexInfo<>(map, dataMap);
    }

}
