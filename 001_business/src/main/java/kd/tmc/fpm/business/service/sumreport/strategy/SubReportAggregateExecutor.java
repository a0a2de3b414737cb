/*
 * prepareData discards the builder it receives and aggregate returns null, so nothing carries over
 * between the two calls and no Report results.
 */
package kd.tmc.fpm.business.service.sumreport.strategy;

import kd.tmc.fpm.business.domain.model.report.Report;

public class SubReportAggregateExecutor implements ReportAggregateExecutor {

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
