/*
 * Defines manager kinds coded "bos_user", "bos_usergroup" and "curruser". getName resolves a
 * constant's label, and the static getName maps a stored code straight to that label text.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 *  携带体系额度管理者类型枚举类
 */
public enum BodySysManagerTypeEnum {

    USER(new MultiLangEnumBridge("用户", "BodySysManagerTypeEnum_0", "tmc-fpm-common"), "bos_user"),
    USERGROUP(new MultiLangEnumBridge("用户组", "BodySysManagerTypeEnum_1", "tmc-fpm-common"), "bos_usergroup"),
    CREATER(new MultiLangEnumBridge("创建人", "BodySysManagerTypeEnum_2", "tmc-fpm-common"), "curruser");

    private MultiLangEnumBridge bridge = null;

    private String value;

    private BodySysManagerTypeEnum(MultiLangEnumBridge bridge, String value) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return this.value;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    /**
     * Scans the three constants in order and returns the label of the first one whose code equals
     * the input. It returns null for null or unmatched input; e.g. "bos_usergroup" gives
     * USERGROUP's label, while "usergroup" gives null.
     */
    public static String getName(String value) {
        if (value == null) {
            return null;
        }
        BodySysManagerTypeEnum[] arr = BodySysManagerTypeEnum.values();
        int length = arr.length;

        for(int i = 0; i < length; ++i) {
            BodySysManagerTypeEnum se = arr[i];
            if (value.equals(se.getValue())) {
                return se.getName();
            }
        }

        return null;
    }
}
