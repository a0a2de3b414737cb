/*
 * Loads stored report data for the members touched by a set of tree nodes, reading either the
 * parent report or the report given by id. For each dimension id it collects the member ids found
 * at the same position across all nodes. It then keeps only the first node's dimensions and maps
 * them through dimMap into a query object. ReportDataQueryService runs the query, and ReportHelper
 * converts the result rows to ReportData.
 */
package kd.tmc.fpm.business.domain.service.provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.service.IServiceDataProvider;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

import org.apache.commons.collections.CollectionUtils;

public class ReportSumToPProvider implements IServiceDataProvider<ReportSumTPDataParam, List<ReportData>> {

    private static final Log LOGGER = LogFactory.getLog(ReportSumToPProvider.class);

    @Override
    public List<ReportData> getData(ReportSumTPDataParam dataParam) {
        List<TreeNode> effectDataList = dataParam.getEffectDataList();
        Report parentReport = dataParam.getParentReport();
        Map<Long, Dimension> dimMap = dataParam.getDimMap();

        ReportDataQueryService queryService = new ReportDataQueryService();
        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        // A parent report, when set, takes precedence over reportId, so the query reads the upper
        // report's data.
        if (Objects.isNull(parentReport)) {
            queryObject.setReportIdS(Collections.singletonList(dataParam.getReportId()));
        } else {
            queryObject.setReportIdS(Collections.singletonList(parentReport.getId()));
        }

        // 需要查询的维度信息
        Set<Long> tplDimSet = new HashSet<>();
        Map<Long /* 维度id */, Set<Object> /* 成员id */> dimIdAndValListMap = new HashMap<>();
        for (int i = 0; i < effectDataList.size(); i++) {
            TreeNode treeNode = effectDataList.get(i);
            DimensionInfoBean dimInfoBean = treeNode.getDimInfoBean();
            List<Long> dimensionIdList = dimInfoBean.getDimensionIdList();
            // Only the first node fixes which dimensions are queried; dimension ids found only in
            // later nodes still collect member ids but never reach the query.
            if (i == 0){
                tplDimSet.addAll(dimensionIdList);
            }
            for (int j = 0; j < dimensionIdList.size(); j++) {
                Long dimId = dimensionIdList.get(j);
                // 维度对应值和树形结构保持一致
                Set<Object> targetValList = dimIdAndValListMap.computeIfAbsent(dimId, k -> new HashSet<>());
                // Member ids are paired with dimension ids by index, so both lists in a
                // DimensionInfoBean must line up; e.g. dimensions [A, B] with members [1, 2] add 1
                // to A's set and 2 to B's set.
                targetValList.add(dimInfoBean.getMemberIdList().get(j));
            }
        }
        List<Dimension> tplDimIdList = new ArrayList<>(tplDimSet.size());
        List<List<Object>> dimValList = new ArrayList<>(tplDimSet.size());
        for (Long templateDim : tplDimSet) {
            tplDimIdList.add(dimMap.get(templateDim));
            // Both lists are filled in the same iteration over tplDimSet, so index i in each
            // refers to the same dimension.
            dimValList.add(new ArrayList<>(dimIdAndValListMap.get(templateDim)));
        }
        queryObject.setDimIdList(tplDimIdList);
        queryObject.setDimValList(dimValList);

        // An empty effectDataList leaves no dimensions, and the method then returns null rather
        // than an empty list, so callers must check for null.
        if (CollectionUtils.isEmpty(tplDimIdList)) {
            return null;
        }
        List<ReportDataQueryResult> reportDataQueryResults = queryService.queryReportData(queryObject);
        List<ReportData> dbRDList = ReportHelper.convert(reportDataQueryResults);
        return dbRDList;
    }
}
