/*
 * Single-constant enum whose number is not written here. It is read from the matching
 * SummaryConfigSumRepulseStatusEnum constant when the enum is initialized, so the two strings stay
 * the same.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.SummaryConfigSumRepulseStatusEnum;

public enum  SumRepulseStatusType implements ITypeEnum {
    STAGE(SummaryConfigSumRepulseStatusEnum.STAGE);

    private String number;

    @Override
    public String getNumber() {
        return number;
    }

    SumRepulseStatusType(SummaryConfigSumRepulseStatusEnum sumRepulseStatusEnum) {
        this.number = sumRepulseStatusEnum.getValue();
    }
}
