/*
 * Groups the settings for fetching evaluated amounts for one summary run. It names the scheme,
 * system, summary record and scope, organisation, report type and period. It also holds the
 * exchange rate source, the amount unit, the template, report and cell to read from, and the
 * snapshot ids to cover. It holds plain fields with getters and setters and has no validation,
 * defaults or equality, so unset fields stay null.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * @Description: 评估金额取数参数
 */
public class EvaluateAmtParam implements Serializable {
    private String number;//方案编号
    private Long systemId;//体系id
    private Long sumRecordId;//汇总记录id
    /**
     * sumType, amtUnit and evaluateCell are free Strings; this class checks no set of allowed
     * values.
     */
    private String sumType;//汇总范围
    private Long sumReportOrgId;//汇总组织
    private Long reportTypeId;//报表类型
    private Long reportPeriodId;//汇报期间
    private Long rateTableId;//汇率表ID
    /**
     * Kept by reference, so later changes to the caller's Date object show here.
     */
    private Date rateDate;//汇率日期
    private String amtUnit;//金额单位
    private String evaluateReport;//取数模板
    private Long evaluateReportId;//评估金额取数报表id
    private String evaluateCell;//评估金额取数报表指标栏次
    /**
     * Snapshot ids are Strings here, unlike the Long ids above; the setter shares the caller's
     * list rather than copying it.
     */
    private List<String> reportDataIdList;//汇总报表快照ID集合

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getSumRecordId() {
        return sumRecordId;
    }

    public void setSumRecordId(Long sumRecordId) {
        this.sumRecordId = sumRecordId;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public String getSumType() {
        return sumType;
    }

    public void setSumType(String sumType) {
        this.sumType = sumType;
    }

    public Long getSumReportOrgId() {
        return sumReportOrgId;
    }

    public void setSumReportOrgId(Long sumReportOrgId) {
        this.sumReportOrgId = sumReportOrgId;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public Long getRateTableId() {
        return rateTableId;
    }

    public void setRateTableId(Long rateTableId) {
        this.rateTableId = rateTableId;
    }

    public Date getRateDate() {
        return rateDate;
    }

    public void setRateDate(Date rateDate) {
        this.rateDate = rateDate;
    }

    public String getAmtUnit() {
        return amtUnit;
    }

    public void setAmtUnit(String amtUnit) {
        this.amtUnit = amtUnit;
    }

    public String getEvaluateReport() {
        return evaluateReport;
    }

    public void setEvaluateReport(String evaluateReport) {
        this.evaluateReport = evaluateReport;
    }

    public Long getEvaluateReportId() {
        return evaluateReportId;
    }

    public void setEvaluateReportId(Long evaluateReportId) {
        this.evaluateReportId = evaluateReportId;
    }

    public String getEvaluateCell() {
        return evaluateCell;
    }

    public void setEvaluateCell(String evaluateCell) {
        this.evaluateCell = evaluateCell;
    }

    public List<String> getReportDataIdList() {
        return reportDataIdList;
    }

    public void setReportDataIdList(List<String> reportDataIdList) {
        this.reportDataIdList = reportDataIdList;
    }
}
