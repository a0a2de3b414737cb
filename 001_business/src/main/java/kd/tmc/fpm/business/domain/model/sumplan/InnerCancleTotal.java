/*
 * Holds one round's result for an internal offset: the total offset amount, the total difference
 * with its direction, and the batch number and round count that identify the round.
 * InnerCancelRecord keeps a list of these.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.math.BigDecimal;

import kd.tmc.fpm.common.enums.DiffDirectionEnum;

/**
 * @description 所有方案的抵销金额合计差额
 */
public class InnerCancleTotal {

    /**
     * 0 所有方案的抵销金额合计
     *
     */
    private BigDecimal sumCancelAmount;

    /**
     * 0 所有方案的抵销金额合计差额
     *
     */
    private BigDecimal sumDiffAmount;

    /**
     * The batch number is a free-form String and offsetNumber a primitive int. An unset round
     * therefore reads as 0, while unset amounts, direction and batch number read as null.
     */
    private String offsetBatchNumber;

    /**
     *  0 抵销轮数
     */
    private int offsetNumber;
    /**
     * 0 差异增减项
     */
    private DiffDirectionEnum diffDirection;

    public BigDecimal getSumCancelAmount() {
        return sumCancelAmount;
    }

    public void setSumCancelAmount(BigDecimal sumCancelAmount) {
        this.sumCancelAmount = sumCancelAmount;
    }

    public BigDecimal getSumDiffAmount() {
        return sumDiffAmount;
    }

    public void setSumDiffAmount(BigDecimal sumDiffAmount) {
        this.sumDiffAmount = sumDiffAmount;
    }

    public String getOffsetBatchNumber() {
        return offsetBatchNumber;
    }

    public void setOffsetBatchNumber(String offsetBatchNumber) {
        this.offsetBatchNumber = offsetBatchNumber;
    }

    public int getOffsetNumber() {
        return offsetNumber;
    }

    public void setOffsetNumber(int offsetNumber) {
        this.offsetNumber = offsetNumber;
    }

    public DiffDirectionEnum getDiffDirection() {
        return diffDirection;
    }

    public void setDiffDirection(DiffDirectionEnum diffDirection) {
        this.diffDirection = diffDirection;
    }



}
