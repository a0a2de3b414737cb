/*
 * Holds one execution record's id, the id of the report data it belongs to, and two amounts, a
 * locked one and an actual one. Both amounts start at BigDecimal.ZERO, so an untouched object
 * reads as zero rather than null. It is a plain carrier: the setters store whatever they get,
 * including null.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.math.BigDecimal;

/**
 * Description: 不带未执行ha的执行记录数据
 *
 */
public class RecordWithoutHoldingInfo {
    /**
     * 执行记录id
     */
    private Long id;

    /**
     * 执行记录对应数据id
     */
    private Long reportDataId;

    /**
     * 锁定的金额
     */
    private BigDecimal holdLockAmt = BigDecimal.ZERO;

    /**
     * 实际的金额
     */
    private BigDecimal holdActAmt= BigDecimal.ZERO;

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getReportDataId() {
        return this.reportDataId;
    }

    public void setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
    }

    public BigDecimal getHoldLockAmt() {
        return this.holdLockAmt;
    }

    public void setHoldLockAmt(BigDecimal holdLockAmt) {
        this.holdLockAmt = holdLockAmt;
    }

    public BigDecimal getHoldActAmt() {
        return this.holdActAmt;
    }

    public void setHoldActAmt(BigDecimal holdActAmt) {
        this.holdActAmt = holdActAmt;
    }

    @Override
    public String toString() {
        // Prints all four fields in declaration order, with the amounts shown through BigDecimal's
        // own toString, for logs and debugging.
        return "RecordWithoutHoldingInfo{" +
                "id=" + id +
                ", reportDataId=" + reportDataId +
                ", holdLockAmt=" + holdLockAmt +
                ", holdActAmt=" + holdActAmt +
                '}';
    }
}
