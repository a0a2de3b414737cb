/*
 * Defines the kinds of auxiliary field, each with a camelCase string code such as
 * "differentReason" and a label. getNameStr resolves the label text through the bridge and
 * getValue returns the code.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum AuxiliaryFieldTypeEnum {

    REMARK(new MultiLangEnumBridge("备注", "AuxiliaryFieldTypeEnum_0", "tmc-fpm-common"), "remark"),
    DIFFERENT_REASON(new MultiLangEnumBridge("差异原因", "AuxiliaryFieldTypeEnum_1", "tmc-fpm-common"), "differentReason"),
    EXTRA(new MultiLangEnumBridge("自定义", "AuxiliaryFieldTypeEnum_2", "tmc-fpm-common"), "extra"),
    ADJUST_REASON(new MultiLangEnumBridge("调整原因", "AuxiliaryFieldTypeEnum_3", "tmc-fpm-common"), "adjustReason");

    /**
     * Assigns the two fields declared below it; the order of members in an enum body does not
     * matter to Java.
     */
    AuxiliaryFieldTypeEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }

    private MultiLangEnumBridge name;
    private String value;

    public String getNameStr() {
        return name.loadKDString();
    }

    public String getValue() {
        return value;
    }
}
