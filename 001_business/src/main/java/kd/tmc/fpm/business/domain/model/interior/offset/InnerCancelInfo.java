/*
 * Serializable data holder for one offset entry: a plan record id, an org member id, an offset
 * record id and detail id, and an offset amount with its unit. Every field starts as null and each
 * has a plain getter and setter, with no validation or defaults, so callers decide which fields
 * are filled.
 */
package kd.tmc.fpm.business.domain.model.interior.offset;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.tmc.fpm.business.domain.enums.AmountUnit;

/**
 * 内部抵消信息
 */
public class InnerCancelInfo implements Serializable {

    /**
     * 抵消方案
     */
    private Long sumPlanRecordId;

    private Long sumOrgMemberId;

    /**
     * 抵消方案维度值记录
     */
    private Long innerCancelRecordId;

    private Long innerCancelDetailId;

    /**
     * The amount is stored exactly as given; it only makes sense together with amountUnit, and no
     * conversion between units happens in this class.
     */
    private BigDecimal offsetAmt;

    private AmountUnit amountUnit;

    public Long getSumPlanRecordId() {
        return sumPlanRecordId;
    }

    public void setSumPlanRecordId(Long sumPlanRecordId) {
        this.sumPlanRecordId = sumPlanRecordId;
    }

    public Long getInnerCancelRecordId() {
        return innerCancelRecordId;
    }

    public void setInnerCancelRecordId(Long innerCancelRecordId) {
        this.innerCancelRecordId = innerCancelRecordId;
    }

    public Long getInnerCancelDetailId() {
        return innerCancelDetailId;
    }

    public void setInnerCancelDetailId(Long innerCancelDetailId) {
        this.innerCancelDetailId = innerCancelDetailId;
    }

    public BigDecimal getOffsetAmt() {
        return offsetAmt;
    }

    public void setOffsetAmt(BigDecimal offsetAmt) {
        this.offsetAmt = offsetAmt;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public Long getSumOrgMemberId() {
        return sumOrgMemberId;
    }

    public void setSumOrgMemberId(Long sumOrgMemberId) {
        this.sumOrgMemberId = sumOrgMemberId;
    }
}
