/*
 * Holds one flag per report data field telling whether that field should be updated. Boolean
 * fields start false, so a new instance marks nothing for update until setters turn flags on. Each
 * flag is set and read on its own, and no setter changes another flag. The class implements
 * Serializable and holds only primitive fields.
 */
package kd.tmc.fpm.business.dataproc.save;

import java.io.Serializable;

/**
 * 报告数据各字段是否需要更新
 */
public class ReportDataNeedUpdateFiled implements Serializable {

    /**
     * Flags for the report id and the report data id, kept apart so either can be marked without
     * the other.
     */
    private boolean reportId;
    private boolean reportDataId;
    /**
     * The four plan-related amount flags are independent; marking planAmt does not mark the
     * report, original or reference plan amounts.
     */
    private boolean planAmt;
    private boolean reportPlanAmt;
    private boolean originalPlanAmt;
    private boolean planReferenceAmt;
    /**
     * The offset, actual and lock amount flags, each read through its own is- getter.
     */
    private boolean offsetAmt;
    private boolean actAmt;
    private boolean lockAmt;
    /**
     * Status and effect-flag markers, again false unless set.
     */
    private boolean reportStatus;
    private boolean effectFlag;

    public boolean isReportId() {
        return reportId;
    }

    public void setReportId(boolean reportId) {
        this.reportId = reportId;
    }

    public boolean isReportDataId() {
        return reportDataId;
    }

    public void setReportDataId(boolean reportDataId) {
        this.reportDataId = reportDataId;
    }

    public boolean isPlanAmt() {
        return planAmt;
    }

    public void setPlanAmt(boolean planAmt) {
        this.planAmt = planAmt;
    }

    public boolean isReportPlanAmt() {
        return reportPlanAmt;
    }

    public void setReportPlanAmt(boolean reportPlanAmt) {
        this.reportPlanAmt = reportPlanAmt;
    }

    public boolean isOriginalPlanAmt() {
        return originalPlanAmt;
    }

    public void setOriginalPlanAmt(boolean originalPlanAmt) {
        this.originalPlanAmt = originalPlanAmt;
    }

    public boolean isPlanReferenceAmt() {
        return planReferenceAmt;
    }

    public void setPlanReferenceAmt(boolean planReferenceAmt) {
        this.planReferenceAmt = planReferenceAmt;
    }

    public boolean isOffsetAmt() {
        return offsetAmt;
    }

    public void setOffsetAmt(boolean offsetAmt) {
        this.offsetAmt = offsetAmt;
    }

    public boolean isActAmt() {
        return actAmt;
    }

    public void setActAmt(boolean actAmt) {
        this.actAmt = actAmt;
    }

    public boolean isLockAmt() {
        return lockAmt;
    }

    public void setLockAmt(boolean lockAmt) {
        this.lockAmt = lockAmt;
    }

    public boolean isReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(boolean reportStatus) {
        this.reportStatus = reportStatus;
    }

    public boolean isEffectFlag() {
        return effectFlag;
    }

    public void setEffectFlag(boolean effectFlag) {
        this.effectFlag = effectFlag;
    }
}
