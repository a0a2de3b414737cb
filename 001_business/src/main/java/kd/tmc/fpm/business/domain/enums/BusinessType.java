/*
 * Holds the single collection business type, with its code copied from
 * InoutCollectBusinessTypeEnum's getCode.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.InoutCollectBusinessTypeEnum;

public enum BusinessType implements ITypeEnum {
    INOUT_PLAN_APPLY(InoutCollectBusinessTypeEnum.INOUT_PLAN_APPLY); // 收支申请

    private String number;

    BusinessType(InoutCollectBusinessTypeEnum businessTypeEnum) {
        // Fetched once when the constant is created and kept in number.
        this.number = businessTypeEnum.getCode();
    }

    BusinessType(String number) {
        this.number = number;
    }


    @Override
    public String getNumber() {
        return this.number;
    }
}
