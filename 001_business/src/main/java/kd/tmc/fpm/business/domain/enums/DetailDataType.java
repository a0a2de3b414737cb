/*
 * Lists detail template field data types, each taking its code from DetailPlanFieldDataTypeEnum's
 * getValue.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.DetailPlanFieldDataTypeEnum;

/**
 * 明细模板字段类型
 *
 */
public enum DetailDataType implements ITypeEnum {
    TEXT(DetailPlanFieldDataTypeEnum.TEXT), // 文本
    DATE(DetailPlanFieldDataTypeEnum.DATE), // 日期
    AMOUNT(DetailPlanFieldDataTypeEnum.AMOUNT), // 数值
    BASEDATA(DetailPlanFieldDataTypeEnum.BASEDATA), // 基础资料
    ENUM(DetailPlanFieldDataTypeEnum.ENUM), // 枚举
    MUTIBASEDATA(DetailPlanFieldDataTypeEnum.MUTIBASEDATA); // 多基础资料

    private String number;

    DetailDataType(DetailPlanFieldDataTypeEnum detailPlanFieldDataTypeEnum) {
        // The code is taken from the shared enum once when each constant is created; getNumber
        // returns the stored field.
        this.number = detailPlanFieldDataTypeEnum.getValue();
    }

    @Override
    public String getNumber() {
        return this.number;
    }

    public void setNumber(String number){
        this.number = number;
    }
}
