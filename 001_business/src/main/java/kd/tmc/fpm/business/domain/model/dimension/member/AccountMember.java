/*
 * Account member in a dimension tree, adding to the shared member fields a flow type, a period
 * debit/credit direction, an associated account, an input type and a conversion formula string.
 * All of these are held as plain references with no checks between them, and the period direction
 * alone decides whether the account counts as a period account.
 */
package kd.tmc.fpm.business.domain.model.dimension.member;

import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.PeriodDirection;
import kd.tmc.fpm.business.domain.enums.ReportInputType;

/**
 * 科目维度
 */
public class AccountMember extends DimMember {
    private static final long serialVersionUID = 1L;
    /**
     * 流量
     */
    private FlowType flowType;
    /**
     * 期间借贷方向
     */
    private PeriodDirection periodDirection;
    /**
     * 关联科目
     */
    private AccountMember associateAccount;
    /**
     * 录入类型
     */
    private ReportInputType inputType;
    /**
     * 转换公式
     */
    private String formula;

    public FlowType getFlowType() {
        return flowType;
    }

    public void setFlowType(FlowType flowType) {
        this.flowType = flowType;
    }

    public PeriodDirection getPeriodDirection() {
        return periodDirection;
    }

    public void setPeriodDirection(PeriodDirection periodDirection) {
        this.periodDirection = periodDirection;
    }

    public AccountMember getAssociateAccount() {
        return associateAccount;
    }

    public void setAssociateAccount(AccountMember associateAccount) {
        this.associateAccount = associateAccount;
    }

    public ReportInputType getInputType() {
        return inputType;
    }

    public void setInputType(ReportInputType inputType) {
        this.inputType = inputType;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    /**
     * True exactly when a period direction is set, so setPeriodDirection(null) turns the account
     * into a non-period account.
     */
    public boolean isPeriodAccount(){
        return Objects.nonNull(periodDirection);
    }

    /**
     * Lets the inherited copy() return an AccountMember, but copy() carries over only the base
     * fields, so the copy's flow type, direction, associated account, input type and formula are
     * null.
     */
    @Override
    protected DimMember create() {
        return new AccountMember();
    }
}
