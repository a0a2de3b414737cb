/*
 * Progress of an inspection run, running or finished, with the codes "RUNNING" and "FINISHED".
 * getByValue maps a stored code back to a constant, and getName gives the label text through the
 * bridge.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum InspectionExecStatusEnum {
    RUNNING(
            "RUNNING",
            new MultiLangEnumBridge(
                    "进行中",
                    "InspectionExecStatusEnum_0",
                    "tmc-fpm-common"))
    ,
    FINISHED(
            "FINISHED",
            new MultiLangEnumBridge(
                    "已完成",
                    "InspectionExecStatusEnum_1",
                    "tmc-fpm-common"))
    ;

    private String value;

    private MultiLangEnumBridge bridge;

    InspectionExecStatusEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    public String getName() {
        // The label text is read through getDescription on the bridge.
        return bridge.getDescription();
    }

    public static InspectionExecStatusEnum getByValue(String value) {
        // Null and unknown codes both return null; matching is exact and case-sensitive, so
        // "running" finds nothing.
        if (value == null) {
            return null;
        }
        for (InspectionExecStatusEnum anEnum : InspectionExecStatusEnum.values()) {
            if (anEnum.getValue().equals(value)) {
                return anEnum;
            }
        }
        return null;
    }
}
