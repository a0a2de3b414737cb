/*
 * Contract for strategies that copy values from a report data source into the cells of a calc
 * model.
 */
package kd.tmc.fpm.business.spread.generator.actions.service;

import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;

/**
 * ReportData转换  ReportCalcVal策略接口定义
 */
public interface IReportDataToCalcValStrategy {
    void transfer(ReportDataSource report, ReportCalcModel reportCalcModel);
}
