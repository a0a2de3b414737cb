/*
 * Holds one row of an amount consistency check result: the report, org member and period where the
 * bad data sits, its dimension combination as text, the error message and the repair result. It is
 * a plain mutable bean with no checks, and every field starts as null and is read back exactly as
 * set.
 */
package kd.tmc.fpm.business.domain.model.inspection.log;

import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;

/**
 * 金额一致性核查的一条异常信息（日志分录 entry_consistency_error 的一行）
 */
public class AmtExceptionInfo {

    /**
     * 报表id
     */
    private Long reportId;

    /**
     * 编报主体（组织成员）id
     */
    private Long orgId;

    /**
     * 期间成员id
     */
    private Long periodId;

    /**
     * 异常数据的维度组合
     */
    private String dimensionCombo;

    /**
     * 异常信息
     */
    private String errorInfo;

    /**
     * 修复结果
     */
    private InspectionRepairResult repairResult;

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public String getDimensionCombo() {
        return dimensionCombo;
    }

    public void setDimensionCombo(String dimensionCombo) {
        this.dimensionCombo = dimensionCombo;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    /**
     * repairResult stays null until a repair outcome is set, so readers must allow for a null
     * result.
     */
    public InspectionRepairResult getRepairResult() {
        return repairResult;
    }

    public void setRepairResult(InspectionRepairResult repairResult) {
        this.repairResult = repairResult;
    }
}
