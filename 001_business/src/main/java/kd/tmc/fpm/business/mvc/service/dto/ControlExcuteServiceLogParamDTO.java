/*
 * Holds what one logged control-execution service call is about: bill info, the match rule, the
 * operation name, the org, the amount, the service type saying which amount is touched, and a
 * unique id for the operation. Apart from getters and setters it only builds a log-friendly text
 * form.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;

public class ControlExcuteServiceLogParamDTO implements Serializable {

    /**
     * Fixed serial version id, so Java serialization accepts copies written by a build with the
     * same value even if the computed class hash would differ.
     */
    private static final long serialVersionUID = 4086468997061306539L;
    //单据执行插件规则明细信息
    private BillBizInfo billBizInfo;
    //匹配规则，标识是那个执行插件中的哪一个
    private BillMatchRule matchRule;
    //业务操作名称
    private String bizOpName;
    //组织ID
    private Long reportOrgId;
    //操作金额
    private BigDecimal opAmount;
    //服务类型，标识操作的是哪个金额
    private PlanExecuteOpType serviceType;
    /**
     * 业务操作的唯一性标识
     */
    private String uniqueId;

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

    public String getBizOpName() {
        return bizOpName;
    }

    public void setBizOpName(String bizOpName) {
        this.bizOpName = bizOpName;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public BigDecimal getOpAmount() {
        return opAmount;
    }

    public void setOpAmount(BigDecimal opAmount) {
        this.opAmount = opAmount;
    }

    public PlanExecuteOpType getServiceType() {
        return serviceType;
    }

    public void setServiceType(PlanExecuteOpType serviceType) {
        this.serviceType = serviceType;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * Guards only billBizInfo and matchRule: a null one prints as an empty string, and matchRule
     * is reduced to its number; the other fields print their own toString, showing null when
     * unset, and the two string fields are wrapped in single quotes.
     */
    @Override
    public String toString() {
        return "ControlExcuteServiceLogParamDTO{" +
                "billBizInfo=" + (Objects.isNull(billBizInfo) ? "" : billBizInfo) +
                ", matchRule=" + (Objects.isNull(matchRule) ? "" : matchRule.getNumber()) +
                ", bizOpName='" + bizOpName + '\'' +
                ", reportOrgId=" + reportOrgId +
                ", opAmount=" + opAmount +
                ", serviceType=" + serviceType +
                ", uniqueId='" + uniqueId + '\'' +
                '}';
    }
}
