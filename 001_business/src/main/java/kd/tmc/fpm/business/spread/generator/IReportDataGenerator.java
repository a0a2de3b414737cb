/*
 * Declares a single operation that builds a ReportModel from a Report together with a System
 * argument.
 */
package kd.tmc.fpm.business.spread.generator;

import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportModel;

public interface IReportDataGenerator {

    /**
     * 生成报表数据模型
     */
    ReportModel generateReportData(System system, Report report);

}
