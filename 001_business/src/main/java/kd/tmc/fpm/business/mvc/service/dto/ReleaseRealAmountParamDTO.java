/*
 * Carries what a release of a real amount needs: the amount, the plan execute record, the target
 * report data and a report data list, and a rate map keyed by Long. It has only plain getters and
 * setters, and all fields stay null until set.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.report.ReportData;

public class ReleaseRealAmountParamDTO implements Serializable {

    private BigDecimal realAmount;
    /**
     * Named executeRecord here, while ReleasePreOccAmountParamDTO names the same type
     * planExecuteRecord.
     */
    private PlanExecuteRecord executeRecord;
    private List<ReportData> reportDataList;
    private ReportData reportData;
    /**
     * Same Long-to-BigDecimal shape as ReleasePreOccAmountParamDTO.rateInfo; the setter keeps the
     * caller's map.
     */
    private Map<Long, BigDecimal> rateInfo;

    public BigDecimal getRealAmount() {
        return realAmount;
    }

    public void setRealAmount(BigDecimal realAmount) {
        this.realAmount = realAmount;
    }

    public PlanExecuteRecord getExecuteRecord() {
        return executeRecord;
    }

    public void setExecuteRecord(PlanExecuteRecord executeRecord) {
        this.executeRecord = executeRecord;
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

    public ReportData getReportData() {
        return reportData;
    }

    public void setReportData(ReportData reportData) {
        this.reportData = reportData;
    }
}
