/*
 * Holds the prepared data for writing an actually incurred amount: whether report data was
 * matched, the matched single or multiple report data, the real amount, the execute record, a
 * Long-to-BigDecimal map, and an error message for a failed lookup. It is a serializable bean
 * whose getters return exactly what the setters stored.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * @description: 写入控制服务-实际占用准备数据
 */
public class WriteRealAmountParamDTO implements Serializable {

    /**
     * 是否匹配填报数据成功
     */
    private boolean matchSuccess;

    /**
     * 支持传入单个填报数据
     */
    private ReportData reportData;

    /**
     * 实际发生金额
     */
    private BigDecimal realAmount;

    /**
     * 执行记录
     */
    private PlanExecuteRecord executeRecord;

    /**
     * 支持传入多个填报数据
     */
    private List<ReportData> reportDataList;

    /**
     * Long-to-BigDecimal map kept by reference, as on the pre-occupy parameter object.
     */
    private Map<Long, BigDecimal> rateInfo;

    /**
     * 查询数据失败返回失败信息
     */
    private String errMsg;

    /**
     * As a primitive, matchSuccess is false until it is set, so a freshly built instance reads as
     * an unmatched result.
     */
    public boolean isMatchSuccess() {
        return matchSuccess;
    }

    public void setMatchSuccess(boolean matchSuccess) {
        this.matchSuccess = matchSuccess;
    }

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

    /**
     * Null unless a failed lookup sets it; setting it does not change matchSuccess, so callers
     * must keep the two consistent.
     */
    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public ReportData getReportData() {
        return reportData;
    }

    public void setReportData(ReportData reportData) {
        this.reportData = reportData;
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
}
