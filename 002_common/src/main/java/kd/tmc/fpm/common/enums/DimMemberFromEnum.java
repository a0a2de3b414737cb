/*
 * Records where a dimension member came from, imported from base data or added by hand, as a code
 * equal to the constant name plus a label bridge.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 维度成员来源
 */
public enum DimMemberFromEnum {
    BASE_INFO("BASE_INFO", new MultiLangEnumBridge("基础资料引入", "DimMemberFromEnum_0", "tmc-fpm-common")),

    CUSTOM("CUSTOM", new MultiLangEnumBridge("自定义新增", "DimMemberFromEnum_1", "tmc-fpm-common"));

    private String code;

    private MultiLangEnumBridge name;

    DimMemberFromEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns the bridge, not text; callers load the localized string from it themselves.
     */
    public MultiLangEnumBridge getName() {
        return name;
    }
}
