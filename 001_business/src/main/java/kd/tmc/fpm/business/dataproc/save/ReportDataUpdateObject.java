/*
 * Holds the values for updating one stored report data row, keyed by reportId and reportDataId,
 * with amount fields, a status and an effect flag. Unlike ReportDataSaveObject, it has no API
 * annotations, no organisation or dimension ids and no metric list, and it carries a single
 * planAmt instead. All methods are plain getters and setters that store what they are given, so
 * every field stays null until set.
 */
package kd.tmc.fpm.business.dataproc.save;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.tmc.fpm.business.domain.enums.ReportStatus;

public class ReportDataUpdateObject implements Serializable {
	private Long reportId;
	private Long reportDataId;
	private BigDecimal planAmt;
	private BigDecimal reportPlanAmt;
	private BigDecimal originalPlanAmt;
	private BigDecimal planReferenceAmt;
	private BigDecimal offsetAmt;
	private BigDecimal actAmt;
	private BigDecimal lockAmt;
	private ReportStatus reportStatus;
	/**
	 * Boxed so it can be null before setEffectFlag runs. The setter takes a primitive boolean, so
	 * once set it is never null again, and isEffectFlag returns null until then.
	 */
	private Boolean effectFlag;
	
	public Long getReportId() {
		return reportId;
	}

	public void setReportId(Long reportId) {
		this.reportId = reportId;
	}
	
	public Long getReportDataId() {
		return reportDataId;
	}

	public void setReportDataId(Long reportDataId) {
		this.reportDataId = reportDataId;
	}

	public BigDecimal getPlanAmt() {
		return planAmt;
	}

	public void setPlanAmt(BigDecimal planAmt) {
		this.planAmt = planAmt;
	}

	public BigDecimal getReportPlanAmt() {
		return reportPlanAmt;
	}

	public void setReportPlanAmt(BigDecimal reportPlanAmt) {
		this.reportPlanAmt = reportPlanAmt;
	}

	public BigDecimal getOriginalPlanAmt() {
		return originalPlanAmt;
	}

	public void setOriginalPlanAmt(BigDecimal originalPlanAmt) {
		this.originalPlanAmt = originalPlanAmt;
	}

	public BigDecimal getPlanReferenceAmt() {
		return planReferenceAmt;
	}

	public void setPlanReferenceAmt(BigDecimal planReferenceAmt) {
		this.planReferenceAmt = planReferenceAmt;
	}

	public BigDecimal getOffsetAmt() {
		return offsetAmt;
	}

	public void setOffsetAmt(BigDecimal offsetAmt) {
		this.offsetAmt = offsetAmt;
	}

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

	public ReportStatus getReportStatus() {
		return reportStatus;
	}

	public void setReportStatus(ReportStatus reportStatus) {
		this.reportStatus = reportStatus;
	}

	public Boolean isEffectFlag() {
		return effectFlag;
	}

	public void setEffectFlag(boolean effectFlag) {
		this.effectFlag = effectFlag;
	}

}
