/*
 * Mirrors the shared AdjustTypeEnum for budget adjustments, exposing each constant's code through
 * getNumber.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.AdjustTypeEnum;

/**
 * 预算调整 枚举
 */
public enum AdjustType implements ITypeEnum {
    AMOUNT_WITHIN(AdjustTypeEnum.AMOUNT_WITHIN), // 额度内调整
    AMOUNT_ADDITIONAL(AdjustTypeEnum.AMOUNT_ADDITIONAL); // 额度外调整

    private String number;

    AdjustType(String number) {
        this.number = number;
    }
    /**
     * The code is copied from the shared enum's getValue once, when each constant is created.
     */
    AdjustType(AdjustTypeEnum adjustTypeEnum) {
        this.number = adjustTypeEnum.getValue();
    }

    @Override
    public String getNumber() {
        return this.number;
    }
}
