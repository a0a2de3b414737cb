/*
 * Describes two kinds of match-rule condition. Each carries three field keys and answers four
 * questions in its own way: a function-types key, a not-found message key, a localized form
 * caption, and whether the advance panel is hidden. Every constant must implement all four
 * abstract methods, so a new constant that skips one will not compile. The caption is loaded
 * through ResManager on each call and is not stored.
 */
package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 匹配方案关联条件枚举
 */

public enum MatchRuleConditionEnum {

    /**
     * The real and tag keys are the base key with "_real" and "_real_TAG" appended, and the other
     * constant follows the same pattern.
     */
    APPLY_CONDITION("applycondition", "applycondition_real", "applycondition_real_TAG") {
        @Override
        public String getFunctionTypes() {
            return "applyfunctiontypes";
        }

        @Override
        public String getNotFundStrKey() {
            return "APPLY_CONDITION_NOT_FOUND_STR";
        }

        @Override
        public String getFormCaption() {
            return ResManager.loadKDString("适用条件", "MatchRuleConditionEnum_0",
                    "tmc-fpm-common", new Object[0]);
        }

        @Override
        public boolean isHideAdvancePanel() {
            return true;
        }
    },

    ABNORMAL_CONDITION("abnormalcondition", "abnormalcondition_real", "abnormalcondition_real_TAG") {
        @Override
        public String getFunctionTypes() {
            return "functiontypes";
        }

        @Override
        public String getNotFundStrKey() {
            return "ABNORMAL_CONDITION_NOT_FOUND_STR";
        }

        @Override
        public String getFormCaption() {
            return ResManager.loadKDString("例外条件", "MatchRuleConditionEnum_1",
                    "tmc-fpm-common", new Object[0]);
        }

        @Override
        public boolean isHideAdvancePanel() {
            return false;
        }
    },

    ;

    private String field;

    private String realField;

    private String tagField;

    public String getField() {
        return field;
    }

    public String getRealField() {
        return realField;
    }

    public String getTagField() {
        return tagField;
    }

    public abstract String getFunctionTypes();

    public abstract String getNotFundStrKey();

    public abstract String getFormCaption();

    /**
     * Only APPLY_CONDITION returns true.
     */
    public abstract boolean isHideAdvancePanel();

    MatchRuleConditionEnum(String field, String realField, String tagField) {
        this.field = field;
        this.realField = realField;
        this.tagField = tagField;
    }
}
