/*
 * Bundles the inputs for mapping a bill's attribute values to dimension members or detail values:
 * the bill, its match rule, the fund plan system, a callback that receives each dimension with its
 * result, and a match listener. It can be filled through the setters or through the fluent
 * builder. The builder's build copies the five values into a new param. T fixes the result type
 * the callback receives.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.util.function.BiConsumer;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.service.dimmapping.IDimMatchListener;

/**
 * 维度成员映射参数：按业务取数规则把业务单据的属性值映射为体系的维度成员（或明细维度取值），
 * 映射成功后通过回调把维度与映射结果交给调用方
 *
 * @param <T> 映射结果的类型，维度成员为成员id，明细维度为取值
 */
public class DimensionMemberMappingParam<T> {

    private BillBizInfo billBizInfo;

    private BillMatchRule billMatchRule;

    private FundPlanSystem fundPlanSystem;

    /**
     * 映射成功的回调：维度，映射结果
     */
    private BiConsumer<Dimension, T> callBack;

    /**
     * 匹配成功或失败的监听
     */
    private IDimMatchListener dimMatchListener;

    /**
     * When T cannot be inferred from the target, callers need a type witness such as
     * DimensionMemberMappingParam.<Long>builder().
     */
    public static <T> DimensionMemberMappingParamBuilder<T> builder() {
        return new DimensionMemberMappingParamBuilder<>();
    }

    public BillBizInfo getBillBizInfo() {
        return billBizInfo;
    }

    public void setBillBizInfo(BillBizInfo billBizInfo) {
        this.billBizInfo = billBizInfo;
    }

    public BillMatchRule getBillMatchRule() {
        return billMatchRule;
    }

    public void setBillMatchRule(BillMatchRule billMatchRule) {
        this.billMatchRule = billMatchRule;
    }

    public FundPlanSystem getFundPlanSystem() {
        return fundPlanSystem;
    }

    public void setFundPlanSystem(FundPlanSystem fundPlanSystem) {
        this.fundPlanSystem = fundPlanSystem;
    }

    public BiConsumer<Dimension, T> getCallBack() {
        // Returns null if no callback was set; this class does not check for one.
        return callBack;
    }

    public void setCallBack(BiConsumer<Dimension, T> callBack) {
        this.callBack = callBack;
    }

    public IDimMatchListener getDimMatchListener() {
        return dimMatchListener;
    }

    public void setDimMatchListener(IDimMatchListener dimMatchListener) {
        this.dimMatchListener = dimMatchListener;
    }

    public static class DimensionMemberMappingParamBuilder<T> {

        private BillBizInfo billBizInfo;

        private BillMatchRule billMatchRule;

        private FundPlanSystem fundPlanSystem;

        private BiConsumer<Dimension, T> callBack;

        private IDimMatchListener dimMatchListener;

        /**
         * Returns the builder for chaining; calling it again overwrites the earlier value.
         */
        public DimensionMemberMappingParamBuilder<T> billBizInfo(BillBizInfo billBizInfo) {
            this.billBizInfo = billBizInfo;
            return this;
        }

        public DimensionMemberMappingParamBuilder<T> billMatchRule(BillMatchRule billMatchRule) {
            this.billMatchRule = billMatchRule;
            return this;
        }

        public DimensionMemberMappingParamBuilder<T> fundPlanSystem(FundPlanSystem fundPlanSystem) {
            this.fundPlanSystem = fundPlanSystem;
            return this;
        }

        public DimensionMemberMappingParamBuilder<T> callBack(BiConsumer<Dimension, T> callBack) {
            this.callBack = callBack;
            return this;
        }

        public DimensionMemberMappingParamBuilder<T> dimMatchListener(IDimMatchListener dimMatchListener) {
            this.dimMatchListener = dimMatchListener;
            return this;
        }

        /**
         * Does no validation, so unset fields stay null. Each call returns a new param, so the
         * builder can be reused, but the params share the same callback and listener objects.
         */
        public DimensionMemberMappingParam<T> build() {
            DimensionMemberMappingParam<T> param = new DimensionMemberMappingParam<>();
            param.setBillBizInfo(billBizInfo);
            param.setBillMatchRule(billMatchRule);
            param.setFundPlanSystem(fundPlanSystem);
            param.setCallBack(callBack);
            param.setDimMatchListener(dimMatchListener);
            return param;
        }
    }
}
