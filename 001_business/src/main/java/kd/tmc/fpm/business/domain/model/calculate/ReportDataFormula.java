/*
 * Pairs a report data id with a Formula in a plain mutable holder; both fields start null and
 * change only through the setters.
 */
package kd.tmc.fpm.business.domain.model.calculate;

import kd.tmc.fpm.business.spread.formula.Formula;

public class ReportDataFormula {
    private Long reportDataId;
    private Formula formula;

    public Long getReportDataId() {
        return reportDataId;
    }

    public void setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
    }

    public Formula getFormula() {
        return formula;
    }

    public void setFormula(Formula formula) {
        this.formula = formula;
    }
}
