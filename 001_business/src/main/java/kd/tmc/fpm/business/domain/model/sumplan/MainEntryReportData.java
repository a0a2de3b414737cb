package kd.tmc.fpm.business.domain.model.sumplan;

import kd.tmc.fpm.business.domain.model.report.ReportData;

public class MainEntryReportData extends ReportData {
	/**
	 * Copies through ReportData's copy constructor; it adds no state of its own and only marks the
	 * data as a main dimension entry. The id is not copied, so callers set it afterwards.
	 */
	public MainEntryReportData(ReportData reportData) {
		// All state comes from the ReportData copy constructor, so fields added there reach this
		// type with no change here.
		super(reportData);
	}
}
