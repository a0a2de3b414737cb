/*
 * Maps the two inspection types, record inspection and consistency inspection, to string numbers
 * copied from the common InspectionTypeEnum values and exposed through getNumber.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.InspectionTypeEnum;

/**
 * 巡检类型
 *  EXEC_RECORD_INSPECTION： ‘执行记录检查’,  其操作范围有： 预占检查、预算占用检查、实占检查、预占释放返还检查
 *
 *  EXEC_CONSISTENCY_INSPECTION： ‘执行一致性检查’ , 其操作范围有：三者数据一致性检查：（1）预占比实占多，（2）预占比释放返还多，（3）三者数据相等
 *
 */
public enum InspectionType implements ITypeEnum{
    EXEC_RECORD_INSPECTION(InspectionTypeEnum.EXEC_RECORD_INSPECTION),
    EXEC_CONSISTENCY_INSPECTION(InspectionTypeEnum.EXEC_CONSISTENCY_INSPECTION);

    private String number;

    InspectionType(String number) {
        this.number = number;
    }

    /**
     * Each constant is built here, so each number equals the value of its common enum constant.
     */
    InspectionType(InspectionTypeEnum inspectionTypeEnum) {
        this.number = inspectionTypeEnum.getValue();
    }

    @Override
    public String getNumber() {
        return this.number;
    }
}
