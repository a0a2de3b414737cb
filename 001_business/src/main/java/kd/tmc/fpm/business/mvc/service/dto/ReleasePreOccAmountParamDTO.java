/*
 * Carries what a release of a pre-occupied amount needs: the target report data and a list of
 * report data, the bill's business info, the amount to release, the related plan execute record
 * and a rate map. Setters store values as given. toString prints every field, including the whole
 * report data list.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.report.ReportData;

public class ReleasePreOccAmountParamDTO implements Serializable {

    private ReportData reportData;
    private BillBizInfo billBizInfo;
    /**
     * No sign or scale rule is applied here; the BigDecimal is kept exactly as set, null included.
     */
    private BigDecimal preOccupyAmount;
    private List<ReportData> reportDataList;
    private PlanExecuteRecord planExecuteRecord;
    /**
     * Values are bare BigDecimal per Long key, unlike the Date-and-amount pairs in
     * MatchDataResultDTO.rateInfo, so entries from there cannot be stored here without dropping
     * the Date.
     */
    private Map<Long, BigDecimal> rateInfo;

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

    @Override
    public String toString() {
        return "ReleasePreOccAmountParamDTO{" +
                "reportData=" + reportData +
                ", billBizInfo=" + billBizInfo +
                ", preOccupyAmount=" + preOccupyAmount +
                ", reportDataList=" + reportDataList +
                ", planExecuteRecord=" + planExecuteRecord +
                ", rateInfo=" + rateInfo +
                '}';
    }
}
