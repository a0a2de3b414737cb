/*
 * Audit mode, by date or by period, taking each number from the matching InspectionExecTypeEnum
 * value for use with ITypeEnum.getByNumber.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.InspectionExecTypeEnum;

/**
 * @description: 预算稽核方式枚举类
 */
public enum InspectionExecType implements ITypeEnum {
    BY_DATE(InspectionExecTypeEnum.BY_DATE),

    BY_PERIOD(InspectionExecTypeEnum.BY_PERIOD);

    private String number;

    InspectionExecType(InspectionExecTypeEnum inspectionTypeEnum) {
        this.number = inspectionTypeEnum.getValue();
    }

    @Override
    public String getNumber(){
        return number;
    }
}
