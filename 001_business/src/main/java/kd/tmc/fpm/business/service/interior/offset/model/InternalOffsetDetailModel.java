/*
 * Holds one offset group's inflow and outflow cancel details and derives figures from them. The
 * offset total and the difference total both depend on the difference-process mode, and the
 * direction comes from whichever side still has a nonzero balance. Both lists start empty, and
 * every sum treats an empty side as zero.
 */
package kd.tmc.fpm.business.service.interior.offset.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DiffProcessModeType;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelDetail;
import kd.tmc.fpm.common.enums.DiffDirectionEnum;

/**
 * @desc 抵销明细模型
 */
public class InternalOffsetDetailModel  implements Serializable {

    /** 抵销流入明细 */
    private List<InnerCancelDetail> inflowCancelDetails;

    /** 抵销流出明细 */
    private List<InnerCancelDetail> outflowCancelDetails;

    /**
     * Defaults to false. Only the one-argument constructor sets it.
     */
    private boolean isOtherDimEmpty = false;

    public InternalOffsetDetailModel() {
        this.inflowCancelDetails = new ArrayList<>(5);
        this.outflowCancelDetails = new ArrayList<>(5);
    }

    public InternalOffsetDetailModel(boolean isOtherDimEmpty) {
        this.isOtherDimEmpty = isOtherDimEmpty;
        this.inflowCancelDetails = new ArrayList<>(5);
        this.outflowCancelDetails = new ArrayList<>(5);
    }

    /**
     * Sums the inflow cancelAmt values, where an empty list gives zero. Big and Small return that
     * inflow total alone. InflowDiff, OutflowDiff and FullOffset return the larger of the inflow
     * and outflow totals, so inflow 100+50=150 against outflow 120 gives 150. Any other mode,
     * including null, gives zero.
     */
    public BigDecimal getSumCancelAmt(DiffProcessModeType diffProcessModeType){
        BigDecimal inflowCancleAmt = this.inflowCancelDetails.stream().map(InnerCancelDetail::getCancelAmt).reduce(BigDecimal::add).orElseGet(() -> BigDecimal.ZERO);
        if (diffProcessModeType == DiffProcessModeType.BIG || diffProcessModeType == DiffProcessModeType.SMALL) {
            return inflowCancleAmt;
        }
        if (diffProcessModeType == DiffProcessModeType.INFLOWDIFF || diffProcessModeType == DiffProcessModeType.OUTFLOWDIFF
                || diffProcessModeType == DiffProcessModeType.FULLOFFSET) {
            BigDecimal outflowCancleAmt = this.outflowCancelDetails.stream().map(InnerCancelDetail::getCancelAmt).reduce(BigDecimal::add).orElseGet(() -> BigDecimal.ZERO);
            //返回较大值
            return inflowCancleAmt.compareTo(outflowCancleAmt) > 0 ? inflowCancleAmt : outflowCancleAmt;
        }
        return BigDecimal.ZERO;
    }
    /**
     * For Big, Small, InflowDiff and OutflowDiff, returns the inflow balanceAmt total plus the
     * outflow balanceAmt total, so inflow 30 plus outflow 0 gives 30. FullOffset and any other
     * mode give zero.
     */
    public BigDecimal getSumDiffAmt(DiffProcessModeType diffProcessModeType){
        if (diffProcessModeType == DiffProcessModeType.BIG || diffProcessModeType == DiffProcessModeType.SMALL
                || diffProcessModeType == DiffProcessModeType.INFLOWDIFF || diffProcessModeType == DiffProcessModeType.OUTFLOWDIFF) {
            BigDecimal inflowSumCancelAmt = this.inflowCancelDetails.stream().map(InnerCancelDetail::getBalanceAmt).reduce(BigDecimal::add).orElseGet(() -> BigDecimal.ZERO);
            BigDecimal outflowSumCancelAmt = this.outflowCancelDetails.stream().map(InnerCancelDetail::getBalanceAmt).reduce(BigDecimal::add).orElseGet(() -> BigDecimal.ZERO);
            return inflowSumCancelAmt.add(outflowSumCancelAmt);
        }
        return BigDecimal.ZERO;
    }

    /**
     * Inflow is checked first, so a nonzero inflow balance returns INFLOW even when the outflow
     * balance is also nonzero. The check is compareTo != 0, so a negative total such as -5 also
     * counts.
     */
    public DiffDirectionEnum getDiffDirection() {
        // 流入的毛额不为0,则说明是流入方向
        BigDecimal inflowSumCancleAmt = this.inflowCancelDetails.stream().map(InnerCancelDetail::getBalanceAmt).reduce(BigDecimal::add).orElseGet(() -> BigDecimal.ZERO);
        if (inflowSumCancleAmt.compareTo(BigDecimal.ZERO) != 0) {
            return DiffDirectionEnum.INFLOW;
        }
        //流出的毛额不为0,则说明是流出方向
        BigDecimal outflowSumCancelAmt = this.outflowCancelDetails.stream().map(InnerCancelDetail::getBalanceAmt).reduce(BigDecimal::add).orElseGet(() -> BigDecimal.ZERO);
        if (outflowSumCancelAmt.compareTo(BigDecimal.ZERO) != 0) {
            return DiffDirectionEnum.OUTFLOW;
        }
        // Both totals are zero here, which includes the case where both lists are empty.
        return null;
    }

    /**
     * Returns a new list with the inflow details first, then the outflow details. A null list set
     * through a setter is skipped here.
     */
    public List<InnerCancelDetail> getAllCancleDetails() {
        List<InnerCancelDetail> details = new ArrayList<>(10);
        if (EmptyUtil.isNoEmpty(inflowCancelDetails)) {
            details.addAll(inflowCancelDetails);
        }
        if (EmptyUtil.isNoEmpty(outflowCancelDetails)) {
            details.addAll(outflowCancelDetails);
        }
        return details;
    }

    public List<InnerCancelDetail> getInflowCancelDetails() {
        return inflowCancelDetails;
    }

    /**
     * Replaces the list reference. The sum and direction methods stream both lists, so both must
     * stay non-null.
     */
    public void setInflowCancelDetails(List<InnerCancelDetail> inflowCancelDetails) {
        this.inflowCancelDetails = inflowCancelDetails;
    }

    public List<InnerCancelDetail> getOutflowCancelDetails() {
        return outflowCancelDetails;
    }

    public void setOutflowCancelDetails(List<InnerCancelDetail> outflowCancelDetails) {
        this.outflowCancelDetails = outflowCancelDetails;
    }
}
