/*
 * Defines the executor contract. An implementation fills a given ReportModel in place, and the
 * default overload creates an empty model, fills it and returns it.
 */
package kd.tmc.fpm.business.spread.generator.executor;

import kd.tmc.fpm.business.domain.model.report.ReportModel;

public interface IReportDataProcessExecutor {

    /**
     * 执行处理动作
     */
    default ReportModel executeAction() {
        ReportModel reportModel = new ReportModel();
        executeAction(reportModel);
        return reportModel;
    }

    /**
     * 执行处理动作
     *
     * @param reportModel reportModel
     */
    void executeAction(ReportModel reportModel);
}
