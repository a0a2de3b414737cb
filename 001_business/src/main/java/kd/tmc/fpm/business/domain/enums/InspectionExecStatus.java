/*
 * Audit run status, running or finished, whose numbers are the values of the matching
 * InspectionExecStatusEnum constants.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.InspectionExecStatusEnum;

/**
 * @description: 稽核执行状态枚举
 */
public enum InspectionExecStatus implements ITypeEnum {

    RUNNING(InspectionExecStatusEnum.RUNNING),

    FINISHED(InspectionExecStatusEnum.FINISHED);

    private String number;

    InspectionExecStatus(InspectionExecStatusEnum anEnum) {
        this.number = anEnum.getValue();
    }

    @Override
    public String getNumber() {
        return number;
    }
}
