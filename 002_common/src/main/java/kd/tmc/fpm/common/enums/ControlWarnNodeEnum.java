/*
 * Holds a single constant, PREEMPTED, coded "Preempted". getValue returns the code and getName
 * returns the bridge itself, leaving text resolution to the caller; no lookup by code is defined.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum ControlWarnNodeEnum {
    PREEMPTED("Preempted", new MultiLangEnumBridge("预占", "ControlWarnNodeEnum_0", "tmc-fpm-common"));

    /**
     * 字面值
     */
    private String value;
    /**
     * 枚举值名称
     */
    private MultiLangEnumBridge name;

    private ControlWarnNodeEnum(String value, MultiLangEnumBridge name) {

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
