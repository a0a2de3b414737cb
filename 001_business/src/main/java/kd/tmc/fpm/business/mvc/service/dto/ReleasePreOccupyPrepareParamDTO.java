/*
 * Holds the inputs for preparing a pre-occupancy release: the bill's business info, the match
 * rule, an operation name, the report org and the amount. It has no logic; every getter returns
 * exactly what its setter stored, null by default.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;

public class ReleasePreOccupyPrepareParamDTO implements Serializable {

    private BillBizInfo billBizInfo;
    private BillMatchRule matchRule;
    private String bizOpName;
    private Long reportOrgId;
    /**
     * Named preOccAmount here but preOccupyAmount in ReleasePreOccAmountParamDTO, so copying
     * between them needs explicit mapping.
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
