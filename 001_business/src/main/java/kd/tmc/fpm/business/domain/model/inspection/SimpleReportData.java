/*
 * Plain holder for one report data row's ids and its actual and locked amounts, used for
 * comparison during inspection; the amounts stay null until they are set.
 */
package kd.tmc.fpm.business.domain.model.inspection;

import java.math.BigDecimal;

/**
 * 简单报表数据：只含报表、数据行id与实占、预占金额，供核查时比对
 */
public class SimpleReportData {

    /**
     * 报表id
     */
    private Long reportId;

    /**
     * 报表数据（主维度分录）id
     */
    private Long id;

    /**
     * 实际金额
     */
    private BigDecimal actAmt;

    /**
     * 锁定（预占）金额
     */
    private BigDecimal lockAmt;

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * May be null, so callers comparing amounts have to handle that case.
     */
    public BigDecimal getActAmt() {
        return actAmt;
    }

    public void setActAmt(BigDecimal actAmt) {
        this.actAmt = actAmt;
    }

    public BigDecimal getLockAmt() {
        return lockAmt;
    }

    public void setLockAmt(BigDecimal lockAmt) {
        this.lockAmt = lockAmt;
    }
}
