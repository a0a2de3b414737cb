/*
 * The two audit comparison types, pre-occupation and actual occupation, each with a number and a
 * multi-language description read through getDesc.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @description: 稽核比较类型
 */
public enum InspectionCompareType {

    PRE_OCCUPY("PRE_OCCUPY", new MultiLangEnumBridge("预占",
            "InspectionCompareType_0", "tmc-fpm-business")),

    ACTUAL_OCCUPY("ACTUAL_OCCUPY", new MultiLangEnumBridge("实占",
            "InspectionCompareType_1", "tmc-fpm-business"));


    private String number;

    private MultiLangEnumBridge multiLangEnumBridge;

    /**
     * Returns the bridge's description. This type does not implement ITypeEnum, so it has no
     * getByNumber lookup.
     */
    public String getDesc(){
        return multiLangEnumBridge.getDescription();
    };

    InspectionCompareType(String number, MultiLangEnumBridge multiLangEnumBridge) {
        this.number = number;
        this.multiLangEnumBridge = multiLangEnumBridge;
    }


}
