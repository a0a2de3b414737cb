/*
 * Subclass of ReportData that passes an existing ReportData to the parent constructor and adds no
 * members of its own.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import kd.tmc.fpm.business.domain.model.report.ReportData;

public class DetailEntryReportData extends ReportData {
	public DetailEntryReportData(ReportData reportData) {
		super(reportData);
	}
}
