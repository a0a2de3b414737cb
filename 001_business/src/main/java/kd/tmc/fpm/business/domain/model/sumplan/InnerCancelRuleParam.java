/*
 * Carries the filter values for querying internal offset rules: a system id; lists of
 * organization, report type, currency and optional dimension member ids; and a flag for disabled
 * rules. It can be filled through the all-arguments constructor, through setters, or through the
 * nested builder, which lets a single id stand in for a one-element list. The object only stores
 * these values and performs no validation or querying itself.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.util.Collections;
import java.util.List;

/**
 * @description 查询内部抵销规则参数
 */
public class InnerCancelRuleParam {
    private Long systemId;
    private List<Long> orgIdList;
    private List<Long> reportTypeIdList;
    private List<Long> currencyIdList;
    private List<Long> optionalDimMemIdList;
    /**
     * The no-argument constructor leaves this at Java's default of false.
     */
    private boolean filterDisabled;

    public InnerCancelRuleParam() {
    }

    /**
     * Stores each list reference as passed, with no copying and no null checks.
     */
    public InnerCancelRuleParam(Long systemId, List<Long> orgIdList, List<Long> reportTypeIdList, List<Long> currencyIdList, List<Long> optionalDimMemIdList, boolean filterDisabled) {
        this.systemId = systemId;
        this.orgIdList = orgIdList;
        this.reportTypeIdList = reportTypeIdList;
        this.currencyIdList = currencyIdList;
        this.optionalDimMemIdList = optionalDimMemIdList;
        this.filterDisabled = filterDisabled;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public List<Long> getOrgIdList() {
        return orgIdList;
    }

    public void setOrgIdList(List<Long> orgIdList) {
        this.orgIdList = orgIdList;
    }

    public List<Long> getReportTypeIdList() {
        return reportTypeIdList;
    }

    public void setReportTypeIdList(List<Long> reportTypeIdList) {
        this.reportTypeIdList = reportTypeIdList;
    }

    public List<Long> getCurrencyIdList() {
        return currencyIdList;
    }

    public void setCurrencyIdList(List<Long> currencyIdList) {
        this.currencyIdList = currencyIdList;
    }

    public List<Long> getOptionalDimMemIdList() {
        return optionalDimMemIdList;
    }

    public void setOptionalDimMemIdList(List<Long> optionalDimMemIdList) {
        this.optionalDimMemIdList = optionalDimMemIdList;
    }

    public boolean isFilterDisabled() {
        return filterDisabled;
    }

    public void setFilterDisabled(boolean filterDisabled) {
        this.filterDisabled = filterDisabled;
    }

    /**
     * Each call returns a fresh builder, so settings never carry over from builders created
     * earlier.
     */
    public static InnerCancelRuleParamBuilder builder() {
        return new InnerCancelRuleParamBuilder();
    }

    public static class InnerCancelRuleParamBuilder {
        private Long systemId;
        private List<Long> orgIdList;
        private List<Long> reportTypeIdList;
        private List<Long> currencyIdList;
        private List<Long> optionalDimMemIdList;
        /**
         * Starts at true, so a builder user who never calls filterDisabled gets true, unlike the
         * no-argument constructor.
         */
        private boolean filterDisabled = true;

        public InnerCancelRuleParamBuilder systemId(Long systemId){
            this.systemId = systemId;
            return this;
        }

        public InnerCancelRuleParamBuilder orgId(Long orgId){
            // Wraps the id in an immutable one-element list from Collections.singletonList,
            // replacing any list set earlier by orgId or orgIdList; the last call wins. A null id
            // gives a list holding null rather than a null list, and adding to the result throws
            // UnsupportedOperationException.
            this.orgIdList = Collections.singletonList(orgId);
            return this;
        }

        public InnerCancelRuleParamBuilder orgIdList(List<Long> orgIdList){
            this.orgIdList = orgIdList;
            return this;
        }

        public InnerCancelRuleParamBuilder reportTypeId(Long reportTypeId){
            // Same single-value wrapping as orgId: immutable, one element, and it overrides any
            // earlier reportTypeIdList call.
            this.reportTypeIdList = Collections.singletonList(reportTypeId);
            return this;
        }

        public InnerCancelRuleParamBuilder reportTypeIdList(List<Long> reportTypeIdList){
            this.reportTypeIdList = reportTypeIdList;
            return this;
        }

        public InnerCancelRuleParamBuilder currencyId(Long currencyId){
            // Same wrapping for currency; it overrides any earlier currencyIdList call.
            this.currencyIdList = Collections.singletonList(currencyId);
            return this;
        }

        public InnerCancelRuleParamBuilder currencyIdList(List<Long> currencyIdList){
            this.currencyIdList = currencyIdList;
            return this;
        }

        public InnerCancelRuleParamBuilder optionalDimMemId(Long optionalDimMemId){
            // Same wrapping for the optional dimension member; it overrides any earlier
            // optionalDimMemIdList call.
            this.optionalDimMemIdList = Collections.singletonList(optionalDimMemId);
            return this;
        }

        public InnerCancelRuleParamBuilder optionalDimMemIdList(List<Long> optionalDimMemIdList){
            this.optionalDimMemIdList = optionalDimMemIdList;
            return this;
        }

        public InnerCancelRuleParamBuilder filterDisabled(boolean filterDisabled){
            this.filterDisabled = filterDisabled;
            return this;
        }

        /**
         * Creates a new parameter object on each call but passes the builder's list references
         * through unchanged, so objects built from one builder share the same list instances.
         */
        public InnerCancelRuleParam build(){
            return new InnerCancelRuleParam(systemId, orgIdList, reportTypeIdList, currencyIdList, optionalDimMemIdList, filterDisabled);
        }
    }
}
