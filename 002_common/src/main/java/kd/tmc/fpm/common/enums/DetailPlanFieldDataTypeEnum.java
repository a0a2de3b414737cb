/*
 * Names the data types a detail plan field can hold, each with a lowercase stored code and a
 * localized label, and maps a stored code back to its label.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum  DetailPlanFieldDataTypeEnum {

    //文本、日期、金额、基础资料、枚举、多类别基础资料

    TEXT(new MultiLangEnumBridge("文本", "DetailPlanFieldDataTypeEnum_0", "tmc-fpm-common"), "text"),
    DATE(new MultiLangEnumBridge("日期", "DetailPlanFieldDataTypeEnum_1", "tmc-fpm-common"),"date"),
    AMOUNT(new MultiLangEnumBridge("金额", "DetailPlanFieldDataTypeEnum_2", "tmc-fpm-common"), "amount"),
    BASEDATA(new MultiLangEnumBridge("基础资料f7选择", "DetailPlanFieldDataTypeEnum_3", "tmc-fpm-common"), "basedata"),
    ENUM(new MultiLangEnumBridge("枚举", "DetailPlanFieldDataTypeEnum_4", "tmc-fpm-common"), "enum"),
    MUTIBASEDATA(new MultiLangEnumBridge("多类别基础资料", "DetailPlanFieldDataTypeEnum_5", "tmc-fpm-common"), "mutibasedata")

    ;

    private MultiLangEnumBridge bridge = null;

    private String value;

    private DetailPlanFieldDataTypeEnum(MultiLangEnumBridge bridge, String value) {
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
     * Matches the code exactly and case-sensitively, so "date" gives the DATE label while "DATE"
     * or an unknown code such as "number" falls through to null; a null code returns null before
     * the loop.
     */
    public static String getName(String value) {
        if (value == null) {
            return null;
        }

        for (DetailPlanFieldDataTypeEnum se : DetailPlanFieldDataTypeEnum.values()) {
            if (value.equals(se.getValue())) {
                return se.getName();
            }
        }
        return null;
    }
}
