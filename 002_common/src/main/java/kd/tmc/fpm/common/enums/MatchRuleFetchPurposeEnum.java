/*
 * Names the two purposes a match rule fetches data for, execution and control or plan preparation,
 * each with a stored code and a localized name. getEnumByCode scans the constants for an exact
 * code match and returns null when none matches, so callers must handle null.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

import org.apache.commons.lang3.StringUtils;

public enum MatchRuleFetchPurposeEnum {
    /**
     * 执行与控制取数
     */
    EXECUTE_CONTROL("ExecuteControl", new MultiLangEnumBridge( "执行与控制取数", "MatchRuleFetchPurposeEnum_0", "tmc-fpm-common")),
    /**
     * 计划编制取数
     */
    PLAN_REPORT("PlanReport", new MultiLangEnumBridge( "计划编制取数", "MatchRuleFetchPurposeEnum_1", "tmc-fpm-common")),

    ;

    private String code;
    private MultiLangEnumBridge name;

    MatchRuleFetchPurposeEnum(String code, MultiLangEnumBridge name) {
        this.name = name;
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name.getDescription();
    }

    public static MatchRuleFetchPurposeEnum getEnumByCode(String code) {
        MatchRuleFetchPurposeEnum[] fetchPurposeEnums = MatchRuleFetchPurposeEnum.values();
        for (MatchRuleFetchPurposeEnum matchRuleFetchPurposeEnum : fetchPurposeEnums) {
            // A null code returns null, since no constant has a null code.
            if (StringUtils.equals(matchRuleFetchPurposeEnum.getCode(), code)) {
                return matchRuleFetchPurposeEnum;
            }
        }
        return null;
    }
}
