/*
 * Lists the standard dimension codes of a match rule, each tied to a platform property class and a
 * localized type label. PERIOD is the only constant bound to DateTimeProp, and every other
 * constant uses TextProp. Lookup by code is an exact, case-sensitive string match and returns null
 * for unknown or null input.
 */
package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.TextProp;
import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

import org.apache.commons.lang3.StringUtils;

/**
 * 匹配方案标准字段编码
 */
public enum MatchRuleDimensionDataTypeEnum {
    /**
     * 日期
     */
    PERIOD("Period", DateTimeProp.class, new MultiLangEnumBridge( "日期类型", "MatchRuleDimensionDataTypeEnum_0", "tmc-fpm-common")),

    /**
     * 组织
     */
    ORG("Org", TextProp.class, new MultiLangEnumBridge( "文本类型", "MatchRuleDimensionDataTypeEnum_1", "tmc-fpm-common")),

    /**
     * 币种
     */
    CURRENCY("Currency", TextProp.class, new MultiLangEnumBridge( "文本类型", "MatchRuleDimensionDataTypeEnum_2", "tmc-fpm-common")),

    /**
     * 科目
     */
    SUBJECTS("Subjects", TextProp.class, new MultiLangEnumBridge( "文本类型", "MatchRuleDimensionDataTypeEnum_3", "tmc-fpm-common")),

    /**
     * 结算方式
     */
    SETTLEMENT_TYPE("Settlement Method", TextProp.class, new MultiLangEnumBridge( "文本类型", "MatchRuleDimensionDataTypeEnum_4", "tmc-fpm-common")),

    /**
     * 公司
     */
    COMPANY("Company", TextProp.class, new MultiLangEnumBridge( "文本类型", "MatchRuleDimensionDataTypeEnum_5", "tmc-fpm-common")),

    /**
     * 自定义
     */
    CUSTOM("Custom", TextProp.class, new MultiLangEnumBridge( "文本类型", "MatchRuleDimensionDataTypeEnum_6", "tmc-fpm-common")),

    ;

    /**
     * This is the code the lookup below matches against. It is the stored text, such as
     * "Settlement Method" with its space, not the constant name.
     */
    private String number;

    private Class<? extends IDataEntityProperty> dataPropertyClass;

    /**
     * This label names the kind of value, not the dimension itself. All text-typed constants share
     * the same default text, but each has its own resource key.
     */
    private MultiLangEnumBridge classTypeName;

    /**
     * Converts the label bridge with toString, while the other enums here call getDescription or
     * loadKDString.
     */
    public String getClassTypeName() {
        return classTypeName.toString();
    }

    MatchRuleDimensionDataTypeEnum(String number, Class<? extends IDataEntityProperty> dataPropertyClass, MultiLangEnumBridge classTypeName ) {
        this.number = number;
        this.dataPropertyClass = dataPropertyClass;
        this.classTypeName = classTypeName;
    }

    public String getNumber() {
        return number;
    }

    public Class<? extends IDataEntityProperty> getDataPropertyClass() {
        return dataPropertyClass;
    }

    public static MatchRuleDimensionDataTypeEnum getMatchRuleDimensionDataTypeEnum(String number) {
        MatchRuleDimensionDataTypeEnum[] matchRuleDimensionDataTypeEnums = MatchRuleDimensionDataTypeEnum.values();
        for (MatchRuleDimensionDataTypeEnum matchRuleDimensionDataTypeEnum : matchRuleDimensionDataTypeEnums) {
            // Argument order does not matter to StringUtils.equals, but case must match exactly,
            // so "period" finds nothing.
            if (StringUtils.equals(matchRuleDimensionDataTypeEnum.getNumber(), number)) {
                return matchRuleDimensionDataTypeEnum;
            }
        }
        return null;
    }
}
