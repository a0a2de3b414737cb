/*
 * Chooses whether matching uses a record's name or its number, each with a code and a localized
 * name. getEnumByCode turns a stored code back into its constant through an exact, case-sensitive
 * comparison.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

import org.apache.commons.lang3.StringUtils;

/**
 * 匹配属性枚举
 */
public enum MatchRuleMatchPropEnum {
    NAME("Name", new MultiLangEnumBridge( "名称", "MatchRuleMatchPropEnum_0", "tmc-fpm-common")),
    NUMBER("Number", new MultiLangEnumBridge( "编码", "MatchRuleMatchPropEnum_1", "tmc-fpm-common")),

    ;

    private String code;
    private MultiLangEnumBridge name;

    MatchRuleMatchPropEnum(String code, MultiLangEnumBridge name) {
        this.name = name;
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name.getDescription();
    }

    public static MatchRuleMatchPropEnum getEnumByCode(String code) {
        MatchRuleMatchPropEnum[] matchRuleMatchPropEnums = MatchRuleMatchPropEnum.values();
        for (MatchRuleMatchPropEnum matchRuleMatchPropEnum : matchRuleMatchPropEnums) {
            // A null, empty or unknown code returns null; for example, "number" in lower case
            // finds nothing.
            if (StringUtils.equals(matchRuleMatchPropEnum.getCode(), code)) {
                return matchRuleMatchPropEnum;
            }
        }
        return null;
    }
}
