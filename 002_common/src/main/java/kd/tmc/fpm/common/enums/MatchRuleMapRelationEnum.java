/*
 * Two relation types, equal and contains, each with a short operator code ("EQ", "IN") and a
 * localized name. Unlike its sibling enums it has no lookup by code, so callers must compare
 * getCode themselves.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 作用关系枚举
 */
public enum MatchRuleMapRelationEnum {
    EQUALS("EQ", new MultiLangEnumBridge( "等于", "MatchRuleMapRelationEnum_0", "tmc-fpm-common")),
    CONTAINS("IN", new MultiLangEnumBridge( "包含", "MatchRuleMapRelationEnum_1", "tmc-fpm-common")),

    ;

    private String code;
    private MultiLangEnumBridge name;

    MatchRuleMapRelationEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name.getDescription();
    }
}
