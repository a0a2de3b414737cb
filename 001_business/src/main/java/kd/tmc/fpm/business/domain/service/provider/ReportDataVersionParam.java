package kd.tmc.fpm.business.domain.service.provider;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.model.report.Report;

/**
 * Input for the provider that numbers the data version of each period of a report.
 */
public class ReportDataVersionParam implements Serializable {

    /**
     * 需要计算数据版本的报表
     */
    private Report report;

    public ReportDataVersionParam() {
    }

    /**
     * The report is held by reference and is not copied.
     */
    public ReportDataVersionParam(Report report) {
        this.report = report;
    }

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }
}
