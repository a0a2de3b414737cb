/*
 * Deprecated parameter object that groups what is needed to locate report data for an actual
 * amount: bill info, the plan match rule, the operation name, the reporting organization id and
 * the incurred amount. It only stores and returns these values, and no check ties them together.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;

/**
 * @description: LEGACY 内部准备填报定位数据参数
 */
@Deprecated
public class WriteRealAmountPrepareParamDTO implements Serializable {

    /**
     * 单据基础信息
     */
    private BillBizInfo billBizInfo;

    /**
     *  方案匹配规则
     */
    private BillMatchRule matchRule;

    /**
     * 操作类型
     */
    private String bizOpName;

    /**
     * 填报所属组织
     */
    private Long reportOrgId;

    /**
     * 发生金额
     */
    private BigDecimal actAmount;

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

    /**
     * actAmount is a plain BigDecimal reference that may be null; no default value or sign check
     * is applied here.
     */
    public BigDecimal getActAmount() {
        return actAmount;
    }

    public void setActAmount(BigDecimal actAmount) {
        this.actAmount = actAmount;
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
