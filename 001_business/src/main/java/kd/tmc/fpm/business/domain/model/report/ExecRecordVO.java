/*
 * Describes one execution record listed when drilling into a report cell: the record id, the
 * business bill with its type and amount, the report data row it hit, and the operation, status,
 * date and executed amount. Compared with ExecDetailRecordVO, it carries the bill type and bill
 * amount but has no record number or deleted flag. It is a plain serializable bean whose fields
 * start as null and are returned as set.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;

/**
 * 报表单元格联查的执行记录
 */
public class ExecRecordVO implements Serializable {

    /**
     * 执行记录id
     */
    private Long id;

    /**
     * 业务单据id
     */
    private Long bizBillId;

    /**
     * 业务单据编号
     */
    private String bizBillNo;

    /**
     * 业务单据类型
     */
    private String entityType;

    /**
     * 编制数据id
     */
    private Long reportDataId;

    /**
     * 执行操作
     */
    private PlanExecuteOpType opType;

    /**
     * 执行状态
     */
    private PlanExecuteStatus executeStatus;

    /**
     * 执行日期
     */
    private Date executeDate;

    /**
     * 执行金额
     */
    private BigDecimal actAmt;

    /**
     * 业务单据金额
     */
    private BigDecimal bizBillAmount;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getBizBillId() {
        return bizBillId;
    }

    public void setBizBillId(Long bizBillId) {
        this.bizBillId = bizBillId;
    }

    public String getBizBillNo() {
        return bizBillNo;
    }

    public void setBizBillNo(String bizBillNo) {
        this.bizBillNo = bizBillNo;
    }

    public String getEntityType() {
        return entityType;
    }

    /**
     * entityType is free text; the setter accepts any string, including null.
     */
    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public Long getReportDataId() {
        return reportDataId;
    }

    public void setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
    }

    public PlanExecuteOpType getOpType() {
        return opType;
    }

    public void setOpType(PlanExecuteOpType opType) {
        this.opType = opType;
    }

    public PlanExecuteStatus getExecuteStatus() {
        return executeStatus;
    }

    public void setExecuteStatus(PlanExecuteStatus executeStatus) {
        this.executeStatus = executeStatus;
    }

    public Date getExecuteDate() {
        return executeDate;
    }

    public void setExecuteDate(Date executeDate) {
        this.executeDate = executeDate;
    }

    public BigDecimal getActAmt() {
        return actAmt;
    }

    public void setActAmt(BigDecimal actAmt) {
        this.actAmt = actAmt;
    }

    public BigDecimal getBizBillAmount() {
        return bizBillAmount;
    }

    /**
     * bizBillAmount is held apart from actAmt. Nothing here compares the two or derives one from
     * the other, so a bill amount and the amount actually executed can differ.
     */
    public void setBizBillAmount(BigDecimal bizBillAmount) {
        this.bizBillAmount = bizBillAmount;
    }
}
