/*
 * Describes one execution record shown when drilling into a report cell: the record and its
 * number, the business bill behind it, the report data row it hit, the operation, status, date,
 * amount and a deleted flag. It is a plain bean in which every field starts as null and is stored
 * and returned unchanged. Every field type is serializable, so default Java serialization covers
 * the whole record.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;

/**
 * 报表单元格联查的执行明细记录
 */
public class ExecDetailRecordVO implements Serializable {

    /**
     * 执行记录id
     */
    private Long id;

    /**
     * 执行记录编号
     */
    private String recordNumber;

    /**
     * 业务单据id
     */
    private Long bizBillId;

    /**
     * 业务单据编号
     */
    private String bizBillNo;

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
     * 是否已删除
     */
    private Boolean deleted;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getRecordNumber() {
        return recordNumber;
    }

    public void setRecordNumber(String recordNumber) {
        this.recordNumber = recordNumber;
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

    public Long getReportDataId() {
        return reportDataId;
    }

    /**
     * reportDataId ties the record to a report data row by id only; nothing here checks that the
     * row exists.
     */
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

    /**
     * The amount is kept as given, with no scale or rounding applied.
     */
    public void setActAmt(BigDecimal actAmt) {
        this.actAmt = actAmt;
    }

    /**
     * This is a boxed Boolean, so an unset flag is null, and unboxing it directly throws
     * NullPointerException; compare it with Boolean.TRUE instead.
     */
    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }
}
