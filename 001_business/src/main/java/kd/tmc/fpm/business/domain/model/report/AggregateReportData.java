/*
 * Marks aggregate report data; it adds nothing to ReportData.
 */
package kd.tmc.fpm.business.domain.model.report;

public class AggregateReportData extends ReportData {

}
