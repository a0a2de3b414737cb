/*
 * How an inspection exception is handled, by hand or by automatic system repair, coded
 * "MANUAL_HANDLE" and "AUTO_REPAIR". getByValue restores a constant from its stored code, and
 * getName returns the label text read through the bridge.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum InspectionHandleTypeEnum {

    MANUAL_HANDLE(
            "MANUAL_HANDLE"
            ,
            new MultiLangEnumBridge(
                    "手工处理"
                    ,
                    "InspectionHandleTypeEnum_0"
                    ,
                    "tmc-fpm-common"
            )
    ),
    AUTO_REPAIR(
            "AUTO_REPAIR"
            ,
            new MultiLangEnumBridge(
                    "系统自动修复"
                    ,
                    "InspectionHandleTypeEnum_1"
                    ,
                    "tmc-fpm-common"
            )
    )

    ;

    private String value;
    private MultiLangEnumBridge bridge;

    InspectionHandleTypeEnum(String value, MultiLangEnumBridge bridge) {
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
        // The text comes from getDescription on the bridge on each call.
        return bridge.getDescription();
    }

    public static InspectionHandleTypeEnum getByValue(String value) {
        // A null code returns null at once, and the loop then needs an exact, case-sensitive
        // match. For example, "AUTO_REPAIR" gives AUTO_REPAIR while "auto_repair" gives null.
        if (value == null) {
            return null;
        }
        for (InspectionHandleTypeEnum anEnum : InspectionHandleTypeEnum.values()) {
            if (anEnum.getValue().equals(value)) {
                return anEnum;
            }
        }
        return null;
    }

}
