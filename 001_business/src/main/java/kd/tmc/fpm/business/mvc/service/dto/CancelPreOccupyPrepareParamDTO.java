/*
 * Holds the inputs for the preparation step that cancels a pre-occupied amount: the bill rule
 * detail info, the match rule naming which execution plugin entry applies, an operation name, the
 * amount pre-occupied this time and an org id. It is a plain holder with no defaults, so every
 * field stays null until its setter is called.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;

/**
 * 控制方案执行插件， 预占金取消 准备阶段 参数类
 */
@Deprecated
public class CancelPreOccupyPrepareParamDTO implements Serializable {

    //单据执行插件规则明细信息
    private BillBizInfo billBizInfo;
    //匹配规则，标识是那个执行插件中的哪一个
    private BillMatchRule matchRule;

    private String bizOpName;
    //本次预占金额
    private BigDecimal preOccAmount;

    /**
     * Boxed Long with no default, so callers can tell an unset org from a zero id.
     */
    private Long reportOrgId;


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
