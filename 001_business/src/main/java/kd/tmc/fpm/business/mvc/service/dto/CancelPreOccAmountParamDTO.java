/*
 * Bundles the inputs for releasing a pre-occupied amount: the ledger record, the period-type
 * records, bill info, the amount to release, rates keyed by a Long id, and two plan execute
 * records, one for the plan and one for the record being cancelled. Several releases can be nested
 * through releaseParam, whose elements are instances of this same class, so a caller may walk a
 * tree of parameters. The class only holds state; it runs no checks and stores whatever its
 * setters receive.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * 单据执行插件释放预占金参数对象
 */
@Deprecated
public class CancelPreOccAmountParamDTO implements Serializable {


    /**
     * 如果有多个需要释放的方案执行记录，这里就有值
     */
    private List<CancelPreOccAmountParamDTO> releaseParam;

    /**
     * 预算台账的报表记录
     */
    private ReportData reportData;

    /**
     * 业务单据的信息
     */
    private BillBizInfo billBizInfo;

    /**
     * 需要释放的预占额信息
     */
    private BigDecimal preOccupyAmount;

    /**
     * 期间类型报表的记录
     */
    private List<ReportData> reportDataList;

    /**
     * 汇率信息
     */
    private Map<Long, BigDecimal> rateInfo;

    /**
     * 方案执行记录
     */
    private PlanExecuteRecord planExecuteRecord;

    /**
     * 本次取消预占金对应的方案执行记录
     */
    private PlanExecuteRecord waitCancelPlanExecuteRecord;


    public ReportData getReportData() {
        return reportData;
    }

    public void setReportData(ReportData reportData) {
        this.reportData = reportData;
    }

    public BigDecimal getPreOccupyAmount() {
        return preOccupyAmount;
    }

    public void setPreOccupyAmount(BigDecimal preOccupyAmount) {
        this.preOccupyAmount = preOccupyAmount;
    }

    public List<ReportData> getReportDataList() {
        return reportDataList;
    }

    public void setReportDataList(List<ReportData> reportDataList) {
        this.reportDataList = reportDataList;
    }

    public Map<Long, BigDecimal> getRateInfo() {
        return rateInfo;
    }

    public void setRateInfo(Map<Long, BigDecimal> rateInfo) {
        this.rateInfo = rateInfo;
    }

    public BillBizInfo getBillBizInfo() {
        return billBizInfo;
    }

    public void setBillBizInfo(BillBizInfo billBizInfo) {
        this.billBizInfo = billBizInfo;
    }

    public PlanExecuteRecord getPlanExecuteRecord() {
        return planExecuteRecord;
    }

    public void setPlanExecuteRecord(PlanExecuteRecord planExecuteRecord) {
        this.planExecuteRecord = planExecuteRecord;
    }

    /**
     * Never returns null: an unset list comes back as an immutable empty list, so callers can loop
     * without a null check, but adding to that result throws UnsupportedOperationException; a list
     * given to the setter is returned as is.
     */
    public List<CancelPreOccAmountParamDTO> getReleaseParam() {
        if (Objects.isNull(releaseParam)) {
            return Collections.emptyList();
        }
        return releaseParam;
    }

    public void setReleaseParam(List<CancelPreOccAmountParamDTO> releaseParam) {
        this.releaseParam = releaseParam;
    }

    public PlanExecuteRecord getWaitCancelPlanExecuteRecord() {
        return waitCancelPlanExecuteRecord;
    }

    public void setWaitCancelPlanExecuteRecord(PlanExecuteRecord waitCancelPlanExecuteRecord) {
        this.waitCancelPlanExecuteRecord = waitCancelPlanExecuteRecord;
    }

    @Override
    public String toString() {
        // Prints releaseParam directly, so an unset list shows as null here even though the getter
        // reports it as empty; nested entries print through this same method recursively.
        return "CancelPreOccAmountParamDTO{" +
                "releaseParam=" + releaseParam +
                ", reportData=" + reportData +
                ", billBizInfo=" + billBizInfo +
                ", preOccupyAmount=" + preOccupyAmount +
                ", reportDataList=" + reportDataList +
                ", rateInfo=" + rateInfo +
                ", planExecuteRecord=" + planExecuteRecord +
                ", waitCancelPlanExecuteRecord=" + waitCancelPlanExecuteRecord +
                '}';
    }
}
