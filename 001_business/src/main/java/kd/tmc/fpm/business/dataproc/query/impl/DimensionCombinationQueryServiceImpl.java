/*
 * Builds one report-data query from a set of evaluation dimension combinations and returns the
 * matching report data. Each dimension value that passes the predicate becomes a Dimension with
 * the value's id and type and the combination's system id, paired with its value in a
 * DimValueListInfo. The dimension and value lists from that holder fill a ReportDataQueryObject.
 * The optional consumer may then adjust the query object before it goes to
 * queryReportDataForAllSystem, and ReportHelper converts the results into ReportData.
 */
package kd.tmc.fpm.business.dataproc.query.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IDimensionCombinationQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.domain.model.control.DimValueListInfo;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionCombination;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionVal;
import kd.tmc.fpm.business.helper.ReportHelper;

/**
 * 按维度组合查询报告数据服务
 */
public class DimensionCombinationQueryServiceImpl implements IDimensionCombinationQueryService {

    /**
     * One query service is created per implementation object and reused by every call.
     */
    private ReportDataQueryService queryService = new ReportDataQueryService();

    @Override
    public List<ReportData> queryReportDataByDimensionCombination(Collection<EvalDimensionCombination> combinationCollections, Consumer<ReportDataQueryObject> consumer, Predicate<EvalDimensionVal> predicate) {
        // Empty input returns an immutable empty list at once, so no query object is built and the
        // consumer is never called.
        if (EmptyUtil.isEmpty(combinationCollections)) {
            return Collections.emptyList();
        }
        DimValueListInfo dimValueListInfo = new DimValueListInfo();
        for (EvalDimensionCombination combination : combinationCollections) {
            List<EvalDimensionVal> dimensionValList = combination.getEvalDimensionValList();
            // Combinations without dimension values add nothing to the query.
            if (EmptyUtil.isEmpty(dimensionValList)) {
                continue;
            }
            // The method reference dereferences the predicate, so a null predicate throws
            // NullPointerException once any combination has values; only the consumer is optional.
            dimensionValList.stream().filter(predicate::test).forEach(evalDimensionVal -> {
                Dimension dimension = new Dimension();
                dimension.setId(evalDimensionVal.getDimensionId());
                dimension.setDimType(evalDimensionVal.getDimensionType());
                // Every value of one combination takes that combination's system id, not one
                // stored on the value itself.
                dimension.setSystemId(combination.getSystemId());
                dimValueListInfo.addDimensionValue(dimension, evalDimensionVal.getValue());
            });
        }
        ReportDataQueryObject reportDataQueryObject = new ReportDataQueryObject();
        reportDataQueryObject.setDimIdList(dimValueListInfo.getDimensionList());
        reportDataQueryObject.setDimValList(dimValueListInfo.getDimValueList());
        // This flag is set before the consumer runs, so the consumer can still change it or the
        // lists above.
        reportDataQueryObject.setNeedDimIfValueIsNotEmpty(true);
        // The consumer is called only when given, after the dimension lists are filled and before
        // the query runs.
        if (Objects.nonNull(consumer)) {
            consumer.accept(reportDataQueryObject);
        }
        List<ReportDataQueryResult> reportDataQueryResults = queryService.queryReportDataForAllSystem(reportDataQueryObject);
        return ReportHelper.convert(reportDataQueryResults);
    }
}
