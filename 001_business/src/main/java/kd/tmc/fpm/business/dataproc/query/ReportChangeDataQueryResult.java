/*
 * Extends ReportDataQueryResult with the id of the report data before an adjustment, the
 * adjustment amount and the amount after it. All three are plain properties with no calculation
 * between them.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.io.Serializable;
import java.math.BigDecimal;

public class ReportChangeDataQueryResult extends ReportDataQueryResult implements Serializable {

    /**
     * 调整前数值表主键
     */
    private Long originalReportDataId;

    /**
     * 调整金额
     */
    private BigDecimal adjustAmt;

    /**
     * 调整后金额
     */
    private BigDecimal afterAdjustAmt;

    public Long getOriginalReportDataId() {
        return originalReportDataId;
    }

    public void setOriginalReportDataId(Long originalReportDataId) {
        this.originalReportDataId = originalReportDataId;
    }

    public BigDecimal getAdjustAmt() {
        return adjustAmt;
    }

    public void setAdjustAmt(BigDecimal adjustAmt) {
        this.adjustAmt = adjustAmt;
    }

    public BigDecimal getAfterAdjustAmt() {
        return afterAdjustAmt;
    }

    /**
     * Set independently of adjustAmt; nothing here checks that it equals an original amount plus
     * the adjustment.
     */
    public void setAfterAdjustAmt(BigDecimal afterAdjustAmt) {
        this.afterAdjustAmt = afterAdjustAmt;
    }
}
