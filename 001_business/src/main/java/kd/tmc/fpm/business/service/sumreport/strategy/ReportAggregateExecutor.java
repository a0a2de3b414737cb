/*
 * Two-step contract: prepareData receives the inputs first, and aggregate takes no arguments, so
 * it can only work from what prepareData stored.
 */
package kd.tmc.fpm.business.service.sumreport.strategy;

import kd.tmc.fpm.business.domain.model.report.Report;

public interface ReportAggregateExecutor{

    /**
     * 说明：汇总前准备数据
     * @param dataBuilder ReportAggregatePrepareBuilder
     */
    void prepareData(ReportAggregatePrepareBuilder dataBuilder);

    /**
     * 说明：子报表/汇总报表汇总
     * @return Report
     */
    Report aggregate();

}
