/*
 * Holds the three states an execution can be in, initial, failed and successful, as letter codes A
 * to C with label bridges; no lookup from code to constant is defined here.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 执行状态
 */
public enum  ExecuteStatusEnum {
    INITIALIZE(new MultiLangEnumBridge("初始", "ExecuteStatusEnum_0", "tmc-fpm-common"),"A"),
    FAILURE(new MultiLangEnumBridge("失败", "ExecuteStatusEnum_1", "tmc-fpm-common"),"B"),
    SUCCESSFUL(new MultiLangEnumBridge("成功", "ExecuteStatusEnum_2", "tmc-fpm-common"),"C");

    private MultiLangEnumBridge name = null;

    private String value= null;

    ExecuteStatusEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Returns the bridge; the caller loads the localized text from it.
     */
    public MultiLangEnumBridge getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }

}
