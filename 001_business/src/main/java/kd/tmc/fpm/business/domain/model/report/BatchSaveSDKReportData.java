/*
 * Extends report data with a fixed copy of six amounts as they stood when the row was wrapped, so
 * a later save can work out how much each amount changed. The no-argument constructor leaves every
 * old amount at zero. The wrapping constructor copies the row and reads the old amounts from it.
 * The old values have getters only and never change after construction.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * 批量保存接口（SDK）使用的报表数据：记住被批量保存改写前的金额，
 * 以便按“新金额 - 原金额”的差额更新上级汇总数据。
 */
public class BatchSaveSDKReportData extends ReportData {

    private BigDecimal oldPlanAmt = BigDecimal.ZERO;

    private BigDecimal oldReportPlanAmt = BigDecimal.ZERO;

    private BigDecimal oldOriginalPlanAmt = BigDecimal.ZERO;

    private BigDecimal oldPlanReferenceAmt = BigDecimal.ZERO;

    private BigDecimal oldActAmt = BigDecimal.ZERO;

    private BigDecimal oldLockAmt = BigDecimal.ZERO;

    /**
     * 新增的数据：原金额都为0，差额即为全部金额
     */
    public BatchSaveSDKReportData() {
        super();
    }

    /**
     * 包装已有的数据：复制数据并记住当前金额作为原金额。Unlike the plain copy, the id, the dirty
     * flag, the source ids and the hold amounts are kept, so the wrapped row still updates the
     * same stored row.
     */
    public BatchSaveSDKReportData(ReportData reportData) {
        super(reportData);
        this.setId(reportData.getId());
        this.setDirty(reportData.isDirty());
        // A new list, so source ids added to this wrapper do not reach the wrapped row's list.
        this.setSourceIdList(new ArrayList<>(reportData.getSourceIdList()));
        this.setHoldActAmt(reportData.getHoldActAmt());
        this.setHoldLockAmt(reportData.getHoldLockAmt());
        // e.g. a wrapped row with plan 100 that is later set to 130 on this wrapper gives 130 -
        // oldPlanAmt = 30. A null amount on the wrapped row makes the old value null, not zero.
        this.oldPlanAmt = reportData.getPlanAmt();
        this.oldReportPlanAmt = reportData.getReportPlanAmt();
        this.oldOriginalPlanAmt = reportData.getOriginalPlanAmt();
        this.oldPlanReferenceAmt = reportData.getPlanReferenceAmt();
        this.oldActAmt = reportData.getActAmt();
        this.oldLockAmt = reportData.getLockAmt();
    }

    public BigDecimal getOldPlanAmt() {
        return oldPlanAmt;
    }

    public BigDecimal getOldReportPlanAmt() {
        return oldReportPlanAmt;
    }

    public BigDecimal getOldOriginalPlanAmt() {
        return oldOriginalPlanAmt;
    }

    public BigDecimal getOldPlanReferenceAmt() {
        return oldPlanReferenceAmt;
    }

    public BigDecimal getOldActAmt() {
        return oldActAmt;
    }

    public BigDecimal getOldLockAmt() {
        return oldLockAmt;
    }
}
