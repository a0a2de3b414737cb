package kd.tmc.fbp.common.enums;

/**
 * Stand-in for the treasury base library's enable state of base data: enabled "1", disabled "0",
 * the values stored in the enable field.
 */
public enum BaseEnableEnum {

    ENABLE("1", new MultiLangEnumBridge("可用", "BaseEnableEnum_0", "tmc-fbp-common")),
    DISABLE("0", new MultiLangEnumBridge("禁用", "BaseEnableEnum_1", "tmc-fbp-common"));

    private final String value;
    private final MultiLangEnumBridge name;

    BaseEnableEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }
}
