/*
 * Same two-step contract as the sibling executor: prepareData keeps nothing from the builder it
 * receives, and aggregate returns null whatever was prepared before.
 */
package kd.tmc.fpm.business.service.sumreport.strategy;

import kd.tmc.fpm.business.domain.model.report.Report;

public class SumReportAggregateExecutor implements ReportAggregateExecutor{
    /**
     * 说明：汇总前准备数据
     *
     * @param dataBuilder ReportAggregatePrepareBuilder
     */
    @Override
    public void prepareData(ReportAggregatePrepareBuilder dataBuilder) {

    }

    /**
     * 说明：子报表/汇总报表汇总
     *
     * @return Report
     */
    @Override
    public Report aggregate() {

        return null;
    }
}
