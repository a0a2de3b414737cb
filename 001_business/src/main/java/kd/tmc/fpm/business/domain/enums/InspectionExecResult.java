/*
 * Audit outcome, success or exception, with each number copied from the InspectionExecResultEnum
 * value so that ITypeEnum.getByNumber can map a stored value back to a constant.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.InspectionExecResultEnum;

/**
 * @description: 稽核结果枚举类
 */
public enum InspectionExecResult implements ITypeEnum {

    SUCCESS(InspectionExecResultEnum.SUCCESS),

    EXCEPTION(InspectionExecResultEnum.EXCEPTION);

    private String number;

    InspectionExecResult(InspectionExecResultEnum anEnum) {
        this.number = anEnum.getValue();
    }

    @Override
    public String getNumber() {
        return number;
    }

    public boolean isSuccess(){
        return this == SUCCESS;
    }

    public boolean isException(){
        return this == EXCEPTION;
    }
}
