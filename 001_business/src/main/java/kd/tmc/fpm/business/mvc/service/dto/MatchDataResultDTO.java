/*
 * Holds the outcome of matching one bill against report data: the success flag, error message, the
 * matched report data as a single row and a list, per-dimension match details, rate info, real
 * amount and org. getUnKey rebuilds the same rule-and-props key as MatchDataParamDTO.getUnKey, so
 * a result and a parameter built from the same rule and business info yield equal keys. toString
 * prints only a short summary.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

import org.apache.commons.lang3.tuple.Pair;

public class MatchDataResultDTO {

    /**
     * Primitive, so it starts false until setSuccess(true) is called.
     */
    private boolean success;
    /**
     * 单据业务信息
     */
    private BillBizInfo billBizInfo;
    /**
     * 匹配规则
     */
    private BillMatchRule matchRule;
    private List<ReportData> reportDataList;
    private ReportData reportData;
    /**
     * The setter stores the caller's map itself, not a copy, so later changes by the caller show
     * here.
     */
    private Map<TemplateDim, Object> detailMatchInfo;
    private Map<Long, Pair<Date, BigDecimal>> rateInfo;
    private BigDecimal realAmount;
    private String errMsg;
    private String uniqueId;
    private Long reportOrgId;

    /**
     * Boxed and defaults to true, so a result counts as accurately matched unless a caller sets
     * false; setAccurateMatched(null) is accepted and getAccurateMatched then returns null, which
     * throws NullPointerException if unboxed into a boolean.
     */
    private Boolean accurateMatched = true;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public BillBizInfo getBillBizInfo() {
        return billBizInfo;
    }

    public void setBillBizInfo(BillBizInfo billBizInfo) {
        this.billBizInfo = billBizInfo;
    }

    public BillMatchRule getMatchRule() {
        return matchRule;
    }

    public void setMatchRule(BillMatchRule matchRule) {
        this.matchRule = matchRule;
    }

    public List<ReportData> getReportDataList() {
        return reportDataList;
    }

    public void setReportDataList(List<ReportData> reportDataList) {
        this.reportDataList = reportDataList;
    }

    public Map<Long, Pair<Date, BigDecimal>> getRateInfo() {
        return rateInfo;
    }

    public void setRateInfo(Map<Long, Pair<Date, BigDecimal>> rateInfo) {
        this.rateInfo = rateInfo;
    }

    public BigDecimal getRealAmount() {
        return realAmount;
    }

    public void setRealAmount(BigDecimal realAmount) {
        this.realAmount = realAmount;
    }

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

    public Map<TemplateDim, Object> getDetailMatchInfo() {
        return detailMatchInfo;
    }

    public void setDetailMatchInfo(Map<TemplateDim, Object> detailMatchInfo) {
        this.detailMatchInfo = detailMatchInfo;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public Boolean getAccurateMatched() {
        return accurateMatched;
    }

    public void setAccurateMatched(Boolean accurateMatched) {
        this.accurateMatched = accurateMatched;
    }

    /**
     * Same formula as MatchDataParamDTO.getUnKey: rule id, '#', then the JSON array of business
     * property values, e.g. 12#["X"]; billBizInfo and matchRule must be set.
     */
    public String getUnKey() {
        List<Object> bizValList = billBizInfo.getBizProps().stream().map(BizProps::getValue).collect(Collectors.toList());
        String bizPropSStr = JSON.toJSONString(bizValList);
        return String.format("%s#%s", matchRule.getId(), bizPropSStr);
    }

    /**
     * Prints billBizInfo through its own toString, the rule's number instead of the whole rule,
     * and the org id; matchRule must be set or this throws NullPointerException.
     */
    @Override
    public String toString() {
        return "MatchDataResultDTO{" +
                "billBizInfo=" + billBizInfo +
                ", matchRule=" + matchRule.getNumber() +
                ", reportOrgId=" + reportOrgId +
                '}';
    }
}
