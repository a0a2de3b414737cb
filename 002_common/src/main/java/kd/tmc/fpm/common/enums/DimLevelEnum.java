/*
 * Defines three dimension levels, each pairing an Integer level number with a localized label, and
 * turns a level given as text into that label.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum DimLevelEnum {

    ONE(new MultiLangEnumBridge("一级", "DimLevelEnum_0", "tmc-fpm-common"), 1),
    TWO(new MultiLangEnumBridge("二级", "DimLevelEnum_1", "tmc-fpm-common"), 2),
    THREE(new MultiLangEnumBridge("三级", "DimLevelEnum_2", "tmc-fpm-common"), 3);

    private MultiLangEnumBridge bridge = null;

    private Integer value;

    private DimLevelEnum(MultiLangEnumBridge bridge, Integer value) {
        this.value = value;
        this.bridge = bridge;
    }

    public Integer getValue() {
        return this.value;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    /**
     * The text is parsed with Integer.valueOf inside the loop and compared to each level, so "2"
     * gives the TWO label and "4" gives null; a non-numeric string such as "two" makes
     * Integer.valueOf throw NumberFormatException, while null returns null before any parsing.
     */
    public static String getName(String value) {
        if (value == null) {
            return null;
        }

        for (DimLevelEnum se : DimLevelEnum.values()) {
            if (Integer.valueOf(value).equals(se.getValue())) {
                return se.getName();
            }
        }
        return null;
    }
}
