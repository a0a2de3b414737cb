/*
 * Control modes for which organization levels may prepare reports: leaf only, middle levels only,
 * or both mixed. Each has a code equal to its constant name and a localized name.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

import org.apache.commons.lang3.StringUtils;

/**
 * 组织-管控模式枚举。
 */
public enum OrgControlEnum {

    LAST_STAGE("LAST_STAGE", new MultiLangEnumBridge("仅末级组织编报", "OrgControlEnum_0", "tmc-fpm-common")), // 仅末级组织编报
    MID_STAGE("MID_STAGE", new MultiLangEnumBridge("仅中间层级组织编报", "OrgControlEnum_1", "tmc-fpm-common")), // 仅中间层级组织编报
    ALL_STAGE("ALL_STAGE", new MultiLangEnumBridge("中间层级+末级组织混合编报", "OrgControlEnum_2", "tmc-fpm-common")); // 中间层级+末级组织混合编报

    private final String code;

    private final MultiLangEnumBridge name;

    OrgControlEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Compares exactly against the code. Null or unknown codes return null, whereas valueOf would
     * throw.
     */
    public static OrgControlEnum getEnumByCode(String code) {
        for (OrgControlEnum orgControlEnum : OrgControlEnum.values()) {
            if (StringUtils.equals(orgControlEnum.getCode(), code)) {
                return orgControlEnum;
            }
        }
        return null;
    }
}
