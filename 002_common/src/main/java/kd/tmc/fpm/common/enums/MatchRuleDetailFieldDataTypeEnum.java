/*
 * Pairs some DetailPlanFieldDataTypeEnum values with the platform property class used for fields
 * of that type, and offers two lookups. The String lookup first finds the
 * DetailPlanFieldDataTypeEnum whose getValue() equals the text. It then hands that value to the
 * enum-based lookup, which scans this enum for the constant that wraps it. Either lookup returns
 * null when nothing matches, including a detail type that has no pair here.
 */
package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;

import org.apache.commons.lang3.StringUtils;

/**
 * 指标字段与取数规则的交集字段类型枚举
 */
public enum MatchRuleDetailFieldDataTypeEnum {

    /**
     * Each constant wraps a different detail type, so the enum-based scan finds at most one match.
     */
    TEXT(DetailPlanFieldDataTypeEnum.TEXT, TextProp.class),
    DATE(DetailPlanFieldDataTypeEnum.DATE, DateProp.class),
    AMOUNT(DetailPlanFieldDataTypeEnum.AMOUNT, AmountProp.class),
    BASEDATA(DetailPlanFieldDataTypeEnum.BASEDATA, BasedataProp.class),
    ENUM(DetailPlanFieldDataTypeEnum.ENUM, ComboProp.class),
    MUTIBASEDATA(DetailPlanFieldDataTypeEnum.MUTIBASEDATA, MulBasedataProp.class),
    ;


    private DetailPlanFieldDataTypeEnum detailPlanFieldDataTypeEnum;
    private Class<? extends IDataEntityProperty> dataEntityPropertyClass;

    public DetailPlanFieldDataTypeEnum getDetailPlanFieldDataTypeEnum() {
        return detailPlanFieldDataTypeEnum;
    }

    public Class<? extends IDataEntityProperty> getDataEntityPropertyClass() {
        return dataEntityPropertyClass;
    }

    MatchRuleDetailFieldDataTypeEnum(DetailPlanFieldDataTypeEnum detailPlanFieldDataTypeEnum, Class<? extends IDataEntityProperty> dataEntityPropertyClass) {
        this.dataEntityPropertyClass = dataEntityPropertyClass;
        this.detailPlanFieldDataTypeEnum = detailPlanFieldDataTypeEnum;
    }

    public static MatchRuleDetailFieldDataTypeEnum getMatchRuleDetailFieldDataTypeEnum(DetailPlanFieldDataTypeEnum detailPlanFieldDataTypeEnum) {
        MatchRuleDetailFieldDataTypeEnum[] matchRuleDetailFieldDataTypeEnums = MatchRuleDetailFieldDataTypeEnum.values();
        for (MatchRuleDetailFieldDataTypeEnum matchRuleDetailFieldDataTypeEnum : matchRuleDetailFieldDataTypeEnums) {
            // Enum constants are compared by identity, so a null argument matches nothing and the
            // method returns null.
            if (detailPlanFieldDataTypeEnum == matchRuleDetailFieldDataTypeEnum.getDetailPlanFieldDataTypeEnum()) {
                return matchRuleDetailFieldDataTypeEnum;
            }
        }
        return null;
    }

    public static MatchRuleDetailFieldDataTypeEnum getMatchRuleDetailFieldDataTypeEnum(String dataType) {
        DetailPlanFieldDataTypeEnum[] detailPlanFieldDataTypeEnums = DetailPlanFieldDataTypeEnum.values();
        for(DetailPlanFieldDataTypeEnum detailPlanFieldDataTypeEnum : detailPlanFieldDataTypeEnums) {
            // StringUtils.equals is null-safe. The first detail type whose value matches decides
            // the result, even when that type has no counterpart here and the result is null.
            if(StringUtils.equals(dataType, detailPlanFieldDataTypeEnum.getValue())) {
                return getMatchRuleDetailFieldDataTypeEnum(detailPlanFieldDataTypeEnum);
            }
        }
        return null;
    }
}
