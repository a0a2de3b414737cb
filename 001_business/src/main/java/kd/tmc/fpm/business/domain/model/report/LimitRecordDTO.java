/*
 * Describes one limit record shown when drilling into a report cell: the report's id, number and
 * name, the report data row, its amount unit, and its plan, actual, locked and available amounts.
 * It is a plain serializable bean in which every field starts as null and is returned exactly as
 * set.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.tmc.fpm.business.domain.enums.AmountUnit;

/**
 * 报表单元格联查的额度记录：编制数据及其金额
 */
public class LimitRecordDTO implements Serializable {

    /**
     * 报表id
     */
    private Long reportId;

    /**
     * 报表编号
     */
    private String reportNumber;

    /**
     * 报表名称
     */
    private String reportName;

    /**
     * 编制数据id
     */
    private Long reportDataId;

    /**
     * 金额单位
     */
    private AmountUnit amountUnit;

    /**
     * 计划金额
     */
    private BigDecimal planAmt;

    /**
     * 实际金额
     */
    private BigDecimal actAmt;

    /**
     * 锁定（预占）金额
     */
    private BigDecimal lockAmt;

    /**
     * 可用金额
     */
    private BigDecimal availableAmt;

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public String getReportNumber() {
        return reportNumber;
    }

    public void setReportNumber(String reportNumber) {
        this.reportNumber = reportNumber;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public Long getReportDataId() {
        return reportDataId;
    }

    /**
     * reportDataId is the id of the report data row behind the cell; it is not checked against
     * reportId.
     */
    public void setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    /**
     * Nothing here scales the amounts by this unit; they are stored as given.
     */
    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public BigDecimal getPlanAmt() {
        return planAmt;
    }

    public void setPlanAmt(BigDecimal planAmt) {
        this.planAmt = planAmt;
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

    public BigDecimal getAvailableAmt() {
        return availableAmt;
    }

    /**
     * availableAmt is stored as set, not derived here from the plan, actual and lock amounts, so
     * whoever fills the record must keep the four consistent.
     */
    public void setAvailableAmt(BigDecimal availableAmt) {
        this.availableAmt = availableAmt;
    }
}
