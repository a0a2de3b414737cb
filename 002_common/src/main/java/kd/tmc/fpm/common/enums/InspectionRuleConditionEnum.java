/*
 * Describes six inspection-rule conditions. Per the constant comments, each compares a preoccupied
 * or actually occupied amount, or its cancel or release, against the actual occurrence status.
 * Each constant passes three string keys to the constructor and overrides four abstract methods,
 * so callers read keys, caption and panel flag from the constant itself rather than switching on
 * it. getByFieldName maps an entry field key back to its constant. It matches only the first key
 * and ignores the real and tag keys.
 */
package kd.tmc.fpm.common.enums;

import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;

public enum InspectionRuleConditionEnum {
    // 预占（预计数）比对实际发生状态
    PREOCP_INSPECT_PREOCCUPY("entry_preocp_inspectpre", "e_pocinspectprereal", "e_pocinspectprereal_tag") {
        @Override
        public String getFunctionTypes() {
            // Returns a fixed literal key built from the constant's own name plus a
            // "_FUNCTION_TYPES" suffix, not a computed list; every constant follows this naming
            // pattern.
            return "PREOCP_INSPECT_PREOCCUPY_FUNCTION_TYPES";
        }

        @Override
        public String getNotFoundStrKey() {
            // Like the function-types key, this is a literal string named after the constant, so
            // each constant returns a distinct value.
            return "PREOCP_INSPECT_PREOCCUPY_NOT_FOUND_KEY";
        }

        @Override
        public String getFormCaption() {
            // All six constants load the same resource key, so every condition form shows the same
            // localized caption.
            return ResManager.loadKDString("适用条件", "MatchRuleConditionEnum_0", "tmc-fpm-common");
        }

        @Override
        public boolean isHideAdvancePanel() {
            // Every constant returns true, so no condition shows the advanced panel.
            return true;
        }
    },
    // 预占核销（取消预计数）比对实际发生状态
    PREOCP_INSPECT_CANCEL_PREOCCUPY("entry_preocp_ispcnclpre", "e_pocispcnclprereal", "e_pocispcnclprereal_tag") {
        @Override
        public String getFunctionTypes() {
            return "PREOCP_INSPECT_CANCEL_PREOCCUPY_FUNCTION_TYPES";
        }

        @Override
        public String getNotFoundStrKey() {
            return "PREOCP_INSPECT_CANCEL_PREOCCUPY_NOT_FOUND_KEY";
        }

        @Override
        public String getFormCaption() {
            return ResManager.loadKDString("适用条件", "MatchRuleConditionEnum_0", "tmc-fpm-common");
        }

        @Override
        public boolean isHideAdvancePanel() {
            return true;
        }
    },
    // 预占释放（预计数释放）比对实际发生状态
    PREOCP_INSPECT_RELEASE_PREOCCUPY("entry_preocp_isprlspre", "e_pocisprlsprereal", "e_pocisprlsprereal_tag") {
        @Override
        public String getFunctionTypes() {
            return "PREOCP_INSPECT_RELEASE_PREOCCUPY_FUNCTION_TYPES";
        }

        @Override
        public String getNotFoundStrKey() {
            return "PREOCP_INSPECT_RELEASE_PREOCCUPY_NOT_FOUND_KEY";
        }

        @Override
        public String getFormCaption() {
            return ResManager.loadKDString("适用条件", "MatchRuleConditionEnum_0", "tmc-fpm-common");
        }

        @Override
        public boolean isHideAdvancePanel() {
            return true;
        }
    },
    // 实占（实际占用数）比对实际发生状态
    ACTOCP_INSPECT_ACTUAL_OCCUPY("entry_actocp_inspectact", "e_aocinspectactreal", "e_aocinspectactreal_tag") {
        @Override
        public String getFunctionTypes() {
            return "ACTOCP_INSPECT_ACTUAL_OCCUPY_FUNCTION_TYPES";
        }

        @Override
        public String getNotFoundStrKey() {
            return "ACTOCP_INSPECT_ACTUAL_OCCUPY_NOT_FOUND_KEY";
        }

        @Override
        public String getFormCaption() {
            return ResManager.loadKDString("适用条件", "MatchRuleConditionEnum_0", "tmc-fpm-common");
        }

        @Override
        public boolean isHideAdvancePanel() {
            return true;
        }
    },
    // 实占核销（取消实际占用数）比对实际发生状态
    ACTOCP_INSPECT_CANCEL_ACTUAL_OCCUPY("entry_actocp_ispcnclact", "e_aocispcnclactreal", "e_aocispcnclactreal_tag") {
        @Override
        public String getFunctionTypes() {
            return "ACTOCP_INSPECT_CANCEL_ACTUAL_OCCUPY_FUNCTION_TYPES";
        }

        @Override
        public String getNotFoundStrKey() {
            return "ACTOCP_INSPECT_CANCEL_ACTUAL_OCCUPY_NOT_FOUND_KEY";
        }

        @Override
        public String getFormCaption() {
            return ResManager.loadKDString("适用条件", "MatchRuleConditionEnum_0", "tmc-fpm-common");
        }

        @Override
        public boolean isHideAdvancePanel() {
            return true;
        }
    },
    // 实占释放（实际占用数释放）比对实际发生状态
    ACTOCP_INSPECT_RELEASE_ACTUAL_OCCUPY("entry_actocp_isprlsact", "e_aocpisprlsactreal", "e_aocpisprlsactreal_tag") {
        @Override
        public String getFunctionTypes() {
            return "ACTOCP_INSPECT_RELEASE_ACTUAL_OCCUPY_FUNCTION_TYPES";
        }

        @Override
        public String getNotFoundStrKey() {
            return "ACTOCP_INSPECT_RELEASE_ACTUAL_OCCUPY_NOT_FOUND_KEY";
        }

        @Override
        public String getFormCaption() {
            return ResManager.loadKDString("适用条件", "MatchRuleConditionEnum_0", "tmc-fpm-common");
        }

        @Override
        public boolean isHideAdvancePanel() {
            return true;
        }
    };


    /**
     * Entry field key; the only value getByFieldName compares against.
     */
    private String field;
    /**
     * Companion key for the real field; assigned only in the constructor and never matched by the
     * lookup.
     */
    private String realField;
    /**
     * In every constant this is the real key plus a "_tag" suffix, e.g. "e_pocinspectprereal"
     * gives "e_pocinspectprereal_tag".
     */
    private String tagField;

    InspectionRuleConditionEnum(String field, String realField, String tagField) {
        this.field = field;
        this.realField = realField;
        this.tagField = tagField;
    }

    public String getField() {
        return field;
    }

    public String getRealField() {
        return realField;
    }

    public String getTagField() {
        return tagField;
    }

    /**
     * Abstract, so every constant must override all four methods; a new constant without them will
     * not compile.
     */
    public abstract String getFunctionTypes();

    public abstract String getNotFoundStrKey();

    public abstract String getFormCaption();

    public abstract boolean isHideAdvancePanel();

    /**
     * 根据字段 获得某个巡检规则枚举
     */
    public static InspectionRuleConditionEnum getByFieldName(String field) {
        // A null key returns null at once, without scanning the constants.
        if (field == null) {
            return null;
        }
        for (InspectionRuleConditionEnum value : InspectionRuleConditionEnum.values()) {
            // Entry keys are distinct across constants, so at most one matches; e.g.
            // "entry_actocp_isprlsact" yields ACTOCP_INSPECT_RELEASE_ACTUAL_OCCUPY.
            if (Objects.equals(value.getField(), field)) {
                return value;
            }
        }
        // An unknown key also yields null, so callers get null for both a null and an unmatched
        // key.
        return null;
    }
}
