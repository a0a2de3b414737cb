/*
 * Maps the four stored value-type codes to enum constants and localized titles. Each lookup scans
 * values() in declaration order with a case-sensitive equals and returns null when nothing
 * matches, and compare builds on getValueTypeEnum.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 取值类型枚举
 */
public enum GetValueTypeEnum {
    SOURCE_FIELD( new MultiLangEnumBridge("源单字段", "GetValueTypeEnum_0", "tmc-fpm-common"),"SOURCE_FIELD"),
    CALC_FORMULA( new MultiLangEnumBridge("计算公式", "GetValueTypeEnum_1", "tmc-fpm-common"),"CALC_FORMULA"),
    UNIQUE( new MultiLangEnumBridge("唯一值", "GetValueTypeEnum_2", "tmc-fpm-common"),"UNIQUE"),
    CONSTANT( new MultiLangEnumBridge("常量", "GetValueTypeEnum_3", "tmc-fpm-common"),"CONSTANT");

    private MultiLangEnumBridge title;
    private String value;

    GetValueTypeEnum(MultiLangEnumBridge title ,String value){
        this.title = title;
        this.value = value;
    }

    public String getTitle() {
        // The title is loaded through the bridge's loadKDString on every call rather than being
        // stored.
        return this.title.loadKDString();
    }

    public String getValue(){
        return this.value;
    }
    /**
     * Returns the localized title for a code; a null or unknown code gives null rather than an
     * exception.
     */
    public static String getName(String val) {
        GetValueTypeEnum[] values = GetValueTypeEnum.values();
        for (GetValueTypeEnum value : values) {
            if (value.getValue().equals(val)) {
                return value.getTitle();
            }
        }
        return null;
    }

    /**
     * 按值获取枚举
     */
    public static GetValueTypeEnum getValueTypeEnum(String val) {
        GetValueTypeEnum[] values = GetValueTypeEnum.values();
        for (GetValueTypeEnum value : values) {
            if (value.getValue().equals(val)) {
                return value;
            }
        }
        return null;
    }


    /**
     * 比较类型是否相同
     */
    public static boolean compare(GetValueTypeEnum standardValType,String val){
        // An empty code or a missing standard type never counts as a match.
        if(EmptyUtil.isEmpty(val)||standardValType==null){
            return false;
        }

        // An unknown code maps to null here, so the identity check returns false. For example,
        // compare(CONSTANT, "constant") is false because codes are case-sensitive.
        GetValueTypeEnum compareValType= getValueTypeEnum(val);

        return standardValType== compareValType;


    }


}
