/*
 * Defines two control strengths coded "Rigid" and "Soft". getValue returns the code, and getName
 * returns the bridge object itself, leaving text resolution to the caller.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @Description ControlIntensityEnum预算控制强度 枚举类
 */
public enum ControlIntensityEnum {
    RIGID("Rigid", new MultiLangEnumBridge("刚性","ControlIntensityEnum_0", "tmc-fpm-common")),
    SOFT("Soft", new MultiLangEnumBridge("柔性","ControlIntensityEnum_1", "tmc-fpm-common"));

    /**
     * 字面值
     */
    private String value;
    /**
     * 枚举值名称
     */
    private MultiLangEnumBridge name;

    private ControlIntensityEnum(String value, MultiLangEnumBridge name) {

        // Takes the value first, the reverse of the bridge-first parameter order used by several
        // sibling enums.
        this.value = value;
        this.name = name;
    }

    /**
     * 获取名称
     *
     * @return
     */
    public MultiLangEnumBridge getName() {

        return name;
    }

    /**
     * 获取字面值
     *
     * @return
     */
    public String getValue() {

        return value;
    }

}
