/*
 * Describes an execution record whose source bill no longer exists. It holds the record id, the
 * bill id, number and type, the entry id and sequence, the actual amount, the amount already
 * released and the operation type. Its one piece of logic tells whether the whole actual amount
 * has been released.
 */
package kd.tmc.fpm.business.domain.model.inspection;

import java.math.BigDecimal;

import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;

public class BillNotExistExecRecord {
    /**执行记录Id*/
    private Long execRecordId;
    /**单据id*/
    private Long billId;
    /**单据号*/
    private String billNo;

    /**单据类型*/
    private String entityType;

    /**分录id*/
    private Long entryId;

    /**分录序号*/
    private String entryNumber;

    /**实际金额*/
    private BigDecimal actAmount;

    /**已释放金额*/
    private BigDecimal releasedAmt;

    /**操作类型*/
    private PlanExecuteOpType executeOpType;

    /**
     * Compares with compareTo rather than equals, so scale is ignored: an actual amount of 100.00
     * and a released amount of 100 count as fully released. Both amounts must be set first; a null
     * in either throws NullPointerException.
     */
    public boolean isAllRelease() {
        return this.actAmount.compareTo(this.releasedAmt) == 0;
    }

    public BigDecimal getActAmount() {
        return actAmount;
    }

    public void setActAmount(BigDecimal actAmount) {
        this.actAmount = actAmount;
    }

    public BigDecimal getReleasedAmt() {
        return releasedAmt;
    }

    public void setReleasedAmt(BigDecimal releasedAmt) {
        this.releasedAmt = releasedAmt;
    }

    public PlanExecuteOpType getExecuteOpType() {
        return executeOpType;
    }

    public void setExecuteOpType(PlanExecuteOpType executeOpType) {
        this.executeOpType = executeOpType;
    }

    public String getEntryNumber() {
        return entryNumber;
    }

    public void setEntryNumber(String entryNumber) {
        this.entryNumber = entryNumber;
    }

    public Long getExecRecordId() {
        return execRecordId;
    }

    public void setExecRecordId(Long execRecordId) {
        this.execRecordId = execRecordId;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }
}
