/*
 * Contract for a step run against a Report; execute returns no value.
 */
package kd.tmc.fpm.business.spread.generator.actions;

import kd.tmc.fpm.business.domain.model.report.Report;

public interface IReportDataReverseProcessAction {
    void execute(Report report);
}
