/*
 * How an audit finding is handled, manually or by automatic repair; each number is the value of
 * the matching InspectionHandleTypeEnum constant.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.InspectionHandleTypeEnum;

/**
 * @description: 处理方式枚举类
 */
public enum InspectionHandleType implements ITypeEnum {

    MANUAL_HANDLE(InspectionHandleTypeEnum.MANUAL_HANDLE),

    AUTO_REPAIR(InspectionHandleTypeEnum.AUTO_REPAIR);

    private String number;

    InspectionHandleType(InspectionHandleTypeEnum inspectionHandleTypeEnum) {
        this.number = inspectionHandleTypeEnum.getValue();
    }


    @Override
    public String getNumber() {
        return number;
    }
}
