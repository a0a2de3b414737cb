/*
 * Holds the auxiliary inputs for running an offset rule: a currency member, a plan period member,
 * the subject config and optional dimension members. An instance can only be made through the
 * nested builder, whose setters chain and whose builder() method copies the four references into a
 * new object. The object has no setters afterwards. getAllSubjectOrder merges the config's inflow
 * and outflow orders, and getCurrencyId reads the currency member's source id.
 */
package kd.tmc.fpm.business.service.interior.offset.model;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.sumplan.InnerRuleSubjectConfig;
import kd.tmc.fpm.business.domain.model.sumplan.InnerRuleSubjectConfig.SubjectOrder;

/**
 * @desc 抵销规则执行的辅助数据
 */
public class AuxiliaryDataInfo {

    /** 待生成汇总金额的币别 */
    private DimMember currencyDimMember;

    /** 方案期间 */
    private DimMember periodDimMember;

    /** 抵销方案配置 */
    private InnerRuleSubjectConfig subjectConfig;

    /**
     * Optional dimension members as given to the builder. The list reference is kept, not copied.
     */
    private List<DimMember> optionalDimMembers;

    /**
     * Private, so the builder is the only way in. Any value the builder never set stays null here.
     */
    private AuxiliaryDataInfo(AuxiliaryDataInfoBuilder builder) {
        this.currencyDimMember = builder.currencyDimMember;
        this.periodDimMember = builder.periodDimMember;
        this.subjectConfig = builder.subjectConfig;
        this.optionalDimMembers = builder.optionalDimMembers;
    }

    /**
     * Each setter returns the same builder, so calls can be chained before builder() is called.
     */
    public static class AuxiliaryDataInfoBuilder {

        private DimMember currencyDimMember;

        private DimMember periodDimMember;

        private InnerRuleSubjectConfig subjectConfig;

        private List<DimMember> optionalDimMembers;

        /**
         * Every call makes a new instance from the builder's current values, so one builder can
         * yield several objects.
         */
        public AuxiliaryDataInfo builder() {
            return new AuxiliaryDataInfo(this);
        }

        public AuxiliaryDataInfoBuilder setCurrencyDimMember(DimMember currencyDimMember) {
            this.currencyDimMember = currencyDimMember;
            return this;
        }

        public AuxiliaryDataInfoBuilder setPeriodDimMember(DimMember periodDimMember) {
            this.periodDimMember = periodDimMember;
            return this;
        }

        public AuxiliaryDataInfoBuilder setSubjectConfig(InnerRuleSubjectConfig subjectConfig) {
            this.subjectConfig = subjectConfig;
            return this;
        }

        public AuxiliaryDataInfoBuilder setOptionalDimMembers(List<DimMember> optionalDimMembers) {
            this.optionalDimMembers = optionalDimMembers;
            return this;
        }
    }

    public DimMember getCurrencyDimMember() {
        return currencyDimMember;
    }

    public DimMember getPeriodDimMember() {
        return periodDimMember;
    }

    public InnerRuleSubjectConfig getSubjectConfig() {
        return subjectConfig;
    }

    /**
     * Returns a new list with the inflow orders first, then the outflow orders, and skips a side
     * that is null or empty. Example: two inflow orders and one outflow order give three entries,
     * with the inflow pair first. The subject config must be set.
     */
    public List<SubjectOrder> getAllSubjectOrder() {
        List<SubjectOrder> subjectOrders = new ArrayList<>(10);
        List<SubjectOrder> inflowAcctOrders = subjectConfig.getInSubjectOrderList();
        if (EmptyUtil.isNoEmpty(inflowAcctOrders)) {
            subjectOrders.addAll(inflowAcctOrders);
        }
        List<SubjectOrder> outflowAcctOrders = subjectConfig.getOutSubjectOrderList();
        if (EmptyUtil.isNoEmpty(outflowAcctOrders)) {
            subjectOrders.addAll(outflowAcctOrders);
        }
        return subjectOrders;
    }

    /**
     * 取币别维度成员源值
     */
    public Long getCurrencyId() {
        // The currency member must be set, or this dereference fails.
        return currencyDimMember.getSourceId();
    }

    public List<DimMember> getOptionalDimMembers() {
        return optionalDimMembers;
    }

}
