/*
 * Defines two data-range choices coded "sublevel" and "onlyself". getValue exposes the code,
 * getName the resolved label, and the static getName turns a stored code directly into label text.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 *   业务主体数据范围枚举类
 */
public enum BizBDRangeEnum {

    SUBLEVEL(new MultiLangEnumBridge("所有下级", "BizBDRangeEnum_0", "tmc-fpm-common"), "sublevel"),
    ONLYSELF(new MultiLangEnumBridge("仅自己", "BizBDRangeEnum_1", "tmc-fpm-common"), "onlyself");

    private MultiLangEnumBridge bridge = null;

    private String value;

    private BizBDRangeEnum(MultiLangEnumBridge bridge, String value) {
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
     * Scans values() in order and returns null for a null or unmatched code; e.g. "onlyself"
     * yields ONLYSELF's label, while "ONLYSELF" yields null.
     */
    public static String getName(String value) {
        if (value == null) {
            return null;
        }
        BizBDRangeEnum[] arr = BizBDRangeEnum.values();
        int length = arr.length;

        for(int i = 0; i < length; ++i) {
            BizBDRangeEnum se = arr[i];
            if (value.equals(se.getValue())) {
                return se.getName();
            }
        }

        return null;
    }
}
