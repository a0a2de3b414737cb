/*
 * Groups a bill business info, a match rule, an operation name, a report organisation id and a
 * BigDecimal amount into a mutable, serializable bean with no logic.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;

/**
 * Marked deprecated, so the compiler warns at each use. Fields are stored exactly as given, and
 * the amount is never rounded or checked here.
 */
@Deprecated
public class WritePreOccAmountPrepareParamDTO implements Serializable {

    private BillBizInfo billBizInfo;

    private BillMatchRule matchRule;

    private String bizOpName;

    private Long reportOrgId;
    /**
     * 预占金额
     */
    private BigDecimal preOccAmount;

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

    public BigDecimal getPreOccAmount() {
        return preOccAmount;
    }

    public void setPreOccAmount(BigDecimal preOccAmount) {
        this.preOccAmount = preOccAmount;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public String getBizOpName() {
        return bizOpName;
    }

    public void setBizOpName(String bizOpName) {
        this.bizOpName = bizOpName;
    }
}
