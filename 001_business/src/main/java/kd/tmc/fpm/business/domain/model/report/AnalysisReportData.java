/*
 * Report data row that adds a current adjustment amount and an adjusted plan amount to ReportData;
 * both start null, unlike the zero totals of AdjustAmtInfo, and nothing here computes one from the
 * other.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.math.BigDecimal;

public class AnalysisReportData extends ReportData {

    // 当前调整金额
    private BigDecimal currentAdjustAmt;

    // 调整后的预算金额
    private BigDecimal adjustedPlanAmt;

    public BigDecimal getCurrentAdjustAmt() {
        return currentAdjustAmt;
    }

    public void setCurrentAdjustAmt(BigDecimal currentAdjustAmt) {
        this.currentAdjustAmt = currentAdjustAmt;
    }

    public BigDecimal getAdjustedPlanAmt() {
        return adjustedPlanAmt;
    }

    public void setAdjustedPlanAmt(BigDecimal adjustedPlanAmt) {
        this.adjustedPlanAmt = adjustedPlanAmt;
    }
}
