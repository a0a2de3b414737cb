/*
 * Holds, for one subject match rule, the set of control configuration items used when checking
 * execution. Each item pairs an operation type with an execution condition under a match rule id.
 * Items are kept in a HashSet whose equality covers all three fields, so adding an item equal to
 * one already present has no effect.
 */
package kd.tmc.fpm.business.domain.model.inspection;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;

/**
 * 执行检查的控制配置
 */
public class InspectControlConfig {

    /**科目匹配规则id*/
    private Long matchRuleId;
    /**检查控制配置集合*/
    private Set<InspectControlConfigItem> inspectControlConfigItems;

    /**
     * Starts with an empty set; the items' own matchRuleId values are not compared with this one
     * when added.
     */
    public InspectControlConfig(Long matchRuleId) {
        this.matchRuleId = matchRuleId;
        this.inspectControlConfigItems = new HashSet<>(16);
    }

    public Long getMatchRuleId() {
        return matchRuleId;
    }

    public void setMatchRuleId(Long matchRuleId) {
        this.matchRuleId = matchRuleId;
    }

    public Set<InspectControlConfigItem> getInspectControlConfigItems() {
        return inspectControlConfigItems;
    }

    /**
     * Replaces the whole set with the caller's reference; passing null makes later adds throw
     * NullPointerException.
     */
    public void setInspectControlConfigItems(Set<InspectControlConfigItem> inspectControlConfigItems) {
        this.inspectControlConfigItems = inspectControlConfigItems;
    }

    /**
     * 添加检查控制配置项
     * @param inspectControlConfigItem
     */
    public void addInspectControlConfigItem(InspectControlConfigItem inspectControlConfigItem) {
        // Duplicate detection relies on the item's equals and hashCode: two items with the same
        // rule id, operation type and condition string collapse to one.
        this.inspectControlConfigItems.add(inspectControlConfigItem);
    }

    /**
     *  检查控制配置明细
     */
    public static class InspectControlConfigItem {
        /**科目匹配规则id*/
        private Long matchRuleId;
        /**操作类型*/
        private PlanExecuteOpType planExecuteOpType;
        /**执行条件*/
        private String condition;

        public InspectControlConfigItem(Long matchRuleId, PlanExecuteOpType planExecuteOpType, String condition) {
            this.matchRuleId = matchRuleId;
            this.planExecuteOpType = planExecuteOpType;
            this.condition = condition;
        }

        public Long getMatchRuleId() {
            return matchRuleId;
        }

        public void setMatchRuleId(Long matchRuleId) {
            this.matchRuleId = matchRuleId;
        }

        public PlanExecuteOpType getPlanExecuteOpType() {
            return planExecuteOpType;
        }

        public void setPlanExecuteOpType(PlanExecuteOpType planExecuteOpType) {
            this.planExecuteOpType = planExecuteOpType;
        }

        public String getCondition() {
            return condition;
        }

        public void setCondition(String condition) {
            this.condition = condition;
        }

        /**
         * Operation types are compared with == because they are enum constants; rule id and
         * condition use null-safe Objects.equals.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            InspectControlConfigItem that = (InspectControlConfigItem) o;
            return Objects.equals(matchRuleId, that.matchRuleId) &&
                    planExecuteOpType == that.planExecuteOpType &&
                    Objects.equals(condition, that.condition);
        }

        /**
         * Hashes the same three fields as equals. Changing an item's fields after it is in the set
         * leaves it in the wrong hash bucket, so contains and remove stop finding it.
         */
        @Override
        public int hashCode() {
            return Objects.hash(matchRuleId, planExecuteOpType, condition);
        }
    }


}
