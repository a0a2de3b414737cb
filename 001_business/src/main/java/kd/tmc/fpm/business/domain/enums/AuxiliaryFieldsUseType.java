/*
 * Says where auxiliary fields are used, keeping the code from AuxiliaryFieldUseTypeEnum's getValue
 * for getNumber.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.AuxiliaryFieldUseTypeEnum;

/**
 * 辅助字段使用类型
 *
 */
public enum AuxiliaryFieldsUseType implements ITypeEnum {
    PLAN(AuxiliaryFieldUseTypeEnum.PLAN), // 在预算方案单据中使用
    EXEC_DEVIATION_ANALYSIS(AuxiliaryFieldUseTypeEnum.EXEC_DEVIATION_ANALYSIS); // 在执行偏差分析报表中使用

    private String number;

    AuxiliaryFieldsUseType(String number) {
        this.number = number;
    }

    AuxiliaryFieldsUseType(AuxiliaryFieldUseTypeEnum auxiliaryFieldUseTypeEnum) {
        // The value is fetched once per constant and stored, not looked up again later.
        this.number = auxiliaryFieldUseTypeEnum.getValue();
    }

    @Override
    public String getNumber() {
        return this.number;
    }
}
