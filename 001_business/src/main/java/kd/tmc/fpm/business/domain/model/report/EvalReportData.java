package kd.tmc.fpm.business.domain.model.report;

/**
 * 核定金额页面展示的报表数据
 */
public class EvalReportData extends ReportData {

    public EvalReportData() {
        // Starts with the same defaults as a new ReportData; nothing extra is set.
        super();
    }

    /**
     * Copies through ReportData's copy constructor, so the id is not copied; the caller sets it.
     */
    public EvalReportData(ReportData reportData) {
        super(reportData);
    }
}
