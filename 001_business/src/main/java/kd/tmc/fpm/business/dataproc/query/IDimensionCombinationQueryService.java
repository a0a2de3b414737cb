/*
 * Declares a query that loads ReportData for a collection of EvalDimensionCombination values. A
 * callback can extend the ReportDataQueryObject, and a predicate chooses which EvalDimensionVal
 * entries take part. Implementers supply only the three-argument method, and the two shorter
 * defaults delegate to it.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionCombination;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionVal;

public interface IDimensionCombinationQueryService {

    /**
     * Delegates with a consumer that leaves the query object unchanged.
     */
    default List<ReportData> queryReportDataByDimensionCombination(Collection<EvalDimensionCombination> combinationCollections) {
        return queryReportDataByDimensionCombination(combinationCollections, t -> {});
    }

    /**
     * Delegates with a predicate that returns true for every dimension value.
     */
    default List<ReportData> queryReportDataByDimensionCombination(Collection<EvalDimensionCombination> combinationCollections,
                                                                   Consumer<ReportDataQueryObject> consumer) {
        return queryReportDataByDimensionCombination(combinationCollections, consumer, t -> true);
    }

    /**
     * 通过维度组合查取报表数据
     *
     * @param combinationCollections 维度组合集合
     * @param consumer               查询参数扩展
     * @param consumerDim            需要查询的维度
     * @return 报表数据
     */
    List<ReportData> queryReportDataByDimensionCombination(Collection<EvalDimensionCombination> combinationCollections,
                                                           Consumer<ReportDataQueryObject> consumer,
                                                           Predicate<EvalDimensionVal> consumerDim);
}
