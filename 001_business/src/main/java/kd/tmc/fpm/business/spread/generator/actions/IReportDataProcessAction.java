/*
 * Contract for a step run against a ReportModel; execute returns no value.
 */
package kd.tmc.fpm.business.spread.generator.actions;

import kd.tmc.fpm.business.domain.model.report.ReportModel;

public interface IReportDataProcessAction {
    void execute(ReportModel reportCalcModel);
}
