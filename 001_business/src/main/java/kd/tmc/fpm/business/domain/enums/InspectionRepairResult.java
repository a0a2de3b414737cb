/*
 * Repair state of an audit finding, repaired or pending, numbered by InspectionRepairResultEnum
 * values; isRepaired is true only for REPAIRED.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.InspectionRepairResultEnum;

/**
 * @description: 修复结果枚举类
 */
public enum InspectionRepairResult implements ITypeEnum {

    REPAIRED(InspectionRepairResultEnum.REPAIRED),

    PENDING(InspectionRepairResultEnum.PENDING);

    private String number;

    InspectionRepairResult(InspectionRepairResultEnum e) {
        this.number = e.getValue();
    }

    @Override
    public String getNumber() {
        return number;
    }

    public boolean isRepaired(){
        return REPAIRED == this;
    }
}
