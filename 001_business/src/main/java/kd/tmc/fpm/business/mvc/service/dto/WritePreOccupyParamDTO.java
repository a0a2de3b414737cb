/*
 * Carries the inputs for writing a pre-occupied amount in the control service: the bill's basic
 * info, the amount to pre-occupy, one or several report data entries, a Long-to-BigDecimal map,
 * the system id, a version string and an original execute record. It is a plain serializable bean
 * with no logic. Every field starts null and changes only through its setter, so callers must fill
 * whatever the consuming service reads.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * @description: 写入控制服务-预占金额准备数据
 */
public class WritePreOccupyParamDTO implements Serializable {

    /**
     * 支持传入单个填报数据
     */
    private ReportData reportData;

    /**
     * 单据基本信息
     */
    private BillBizInfo billBizInfo;

    /**
     * 当前单据需要预占金额
     */
    private BigDecimal preOccupyAmount;

    /**
     * 支持传入多个填报数据
     */
    private List<ReportData> reportDataList;

    /**
     * Map from Long keys to BigDecimal values, stored and returned by reference, so a caller's
     * later changes to the map are seen by every reader of this DTO.
     */
    private Map<Long, BigDecimal> rateInfo;

    /**
     * 体系
     */
    private Long systemId;

    /**
     * 版本
     */
    private String version;

    /**
     * 原始记录
     */
    private PlanExecuteRecord planExecuteRecord;

    /**
     * The single reportData and reportDataList can both be set at once; nothing here enforces that
     * only one of them is used.
     */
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

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public PlanExecuteRecord getPlanExecuteRecord() {
        return planExecuteRecord;
    }

    public void setPlanExecuteRecord(PlanExecuteRecord planExecuteRecord) {
        this.planExecuteRecord = planExecuteRecord;
    }
}
