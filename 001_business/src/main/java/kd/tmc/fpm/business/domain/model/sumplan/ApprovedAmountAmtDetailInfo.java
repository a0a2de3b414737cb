/*
 * Serializable detail row for an approved amount tied to one report data row. It holds the
 * approved amount next to the original one, an adjustment reason, an evaluation-detail flag, the
 * plan report number and the filling user, plus its own id and an entity ID. It is plain accessors
 * and a toString, with no equals or hashCode, so instances compare by identity.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.math.BigDecimal;

public class ApprovedAmountAmtDetailInfo implements Serializable {
    private Long id;
    private Long entityId;
    private Long reportId;
    private Long reportDataId;
    /**
     * The approved amount and originalApprovedAmt below are independent fields. Nothing here keeps
     * them equal or computes a difference, and either may be null.
     */
    private BigDecimal approvedAmt;
    private BigDecimal originalApprovedAmt;
    private String evalAdjustReason;
    /**
     * This is a boxed Boolean, so getEvalDetail can return null as well as true or false.
     */
    private Boolean evalDetail;
    private String planReportNumber;
    private Long fillUser;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getReportDataId() {
        return reportDataId;
    }

    public void setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
    }

    public BigDecimal getApprovedAmt() {
        return approvedAmt;
    }

    public void setApprovedAmt(BigDecimal approvedAmt) {
        this.approvedAmt = approvedAmt;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public String getEvalAdjustReason() {
        return evalAdjustReason;
    }

    public void setEvalAdjustReason(String evalAdjustReason) {
        this.evalAdjustReason = evalAdjustReason;
    }

    public String getPlanReportNumber() {
        return planReportNumber;
    }

    public void setPlanReportNumber(String planReportNumber) {
        this.planReportNumber = planReportNumber;
    }

    public Long getFillUser() {
        return fillUser;
    }

    public void setFillUser(Long fillUser) {
        this.fillUser = fillUser;
    }

    public Boolean getEvalDetail() {
        return evalDetail;
    }

    public void setEvalDetail(Boolean evalDetail) {
        this.evalDetail = evalDetail;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public BigDecimal getOriginalApprovedAmt() {
        return originalApprovedAmt;
    }

    public void setOriginalApprovedAmt(BigDecimal originalApprovedAmt) {
        this.originalApprovedAmt = originalApprovedAmt;
    }

    /**
     * The printout covers the report, data row, both amounts, reason, flag, plan report number and
     * fill user. It leaves out id and entityId, so two rows that differ only in those print the
     * same.
     */
    @Override
    public String toString() {
        return "ApprovedAmountAmtDetailInfo{" +
                "reportId=" + reportId +
                ", reportDataId=" + reportDataId +
                ", approvedAmt=" + approvedAmt +
                ", originalApprovedAmt=" + originalApprovedAmt +
                ", evalAdjustReason='" + evalAdjustReason + '\'' +
                ", evalDetail=" + evalDetail +
                ", planReportNumber='" + planReportNumber + '\'' +
                ", fillUser=" + fillUser +
                '}';
    }
}
