/*
 * Carries the outcome of checking one dimension against a rule within a fund plan system: the
 * mapping used, the dimension, the raw text and the value it resolved to. An event is made either
 * with the all-args constructor or through the nested builder. The builder gathers fields one call
 * at a time, and build() passes them to that constructor. All fields also have public setters, so
 * an event can still be changed after it is built.
 */
package kd.tmc.fpm.business.domain.model.match;

import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;

/**
 * @Description 维度校验完成事件
 */
public class DimMatchEvent {

    /**
     * 规则
     */
    private BillMatchRule billMatchRule;

    /**
     * 当前校验的体系
     */
    private FundPlanSystem fundPlanSystem;

    /**
     * 当前所校验维度的收集映射信息
     */
    private MatchMapping matchMapping;

    /**
     * 校验出的值（由字符串，校验为枚举或基础资料）
     */
    private Object matchedValue;

    /**
     * 校验的维度成员（基础维度）
     */
    private Dimension dimension;

    /**
     * 原始的维度成员文本值
     */
    private String originalStringValue;

    /**
     * Leaves every field null, for callers that fill the event through setters.
     */
    public DimMatchEvent() {
    }

    /**
     * Stores each argument as given with no null checks; note that matchedValue comes before
     * dimension in the parameter order.
     */
    public DimMatchEvent(BillMatchRule billMatchRule, FundPlanSystem fundPlanSystem, MatchMapping matchMapping, Object matchedValue,
                         Dimension dimension, String originalStringValue) {
        this.billMatchRule = billMatchRule;
        this.fundPlanSystem = fundPlanSystem;
        this.matchMapping = matchMapping;
        this.matchedValue = matchedValue;
        this.dimension = dimension;
        this.originalStringValue = originalStringValue;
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

    public MatchMapping getMatchMapping() {
        return matchMapping;
    }

    public void setMatchMapping(MatchMapping matchMapping) {
        this.matchMapping = matchMapping;
    }

    public Object getMatchedValue() {
        return matchedValue;
    }

    public void setMatchedValue(Object matchedValue) {
        this.matchedValue = matchedValue;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public String getOriginalStringValue() {
        return originalStringValue;
    }

    public void setOriginalStringValue(String originalStringValue) {
        this.originalStringValue = originalStringValue;
    }

    /**
     * Returns a fresh builder on each call, so builders are never shared between callers.
     */
    public static DimMatchEventBuilder builder() {
        return new DimMatchEventBuilder();
    }
    
    /**
     * Mutable, chainable collector whose fields mirror the event; any field never set stays null
     * in the built event.
     */
    public static class DimMatchEventBuilder {
        private BillMatchRule billMatchRule;
        private FundPlanSystem fundPlanSystem;
        private MatchMapping matchMapping;
        private Dimension dimension;
        private Object matchedValue;
        private String originalStringValue;

        public DimMatchEventBuilder billMatchRule(BillMatchRule billMatchRule) {
            this.billMatchRule = billMatchRule;
            return this;
        }

        public DimMatchEventBuilder fundPlanSystem(FundPlanSystem fundPlanSystem) {
            this.fundPlanSystem = fundPlanSystem;
            return this;
        }

        public DimMatchEventBuilder matchMapping(MatchMapping matchMapping) {
            this.matchMapping = matchMapping;
            return this;
        }

        /**
         * The resolved value is typed Object because, per the field comment, it may be an enum or
         * base data.
         */
        public DimMatchEventBuilder matchedValue(Object matchedValue) {
            this.matchedValue = matchedValue;
            return this;
        }

        public DimMatchEventBuilder dimension(Dimension dimension) {
            this.dimension = dimension;
            return this;
        }

        public DimMatchEventBuilder originalStringValue(String originalStringValue) {
            this.originalStringValue = originalStringValue;
            return this;
        }
        
        /**
         * Arguments are passed by position, so matchedValue goes before dimension to match the
         * constructor. The builder keeps its state, so calling build() again gives a new event
         * holding the same references.
         */
        public DimMatchEvent build() {
            return new DimMatchEvent(this.billMatchRule, this.fundPlanSystem, this.matchMapping, this.matchedValue, this.dimension, 
                    this.originalStringValue);
        }
    }
}
