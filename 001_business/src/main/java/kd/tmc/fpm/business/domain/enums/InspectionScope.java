/*
 * Maps each inspection scope to a string number copied from the value of the matching
 * common-module InspectionScopeEnum constant, exposed through getNumber from ITypeEnum.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.InspectionScopeEnum;

/**
 * 检查的范围
 *  BILL_INSPECTION：单据检查（预算占用单和执行检查单比较，保证一致性）
 *  BILL_NOT_EXIST：单据未存在检查（看预占执行是否都已经有预算占用单了，该范围一般发生在事中控制失效，事后发现漏控的单据）
 *  REPORT_INSPECTION：报表检查（在某个维度下的预占执行汇总额度在报表中不存在）
 */
public enum InspectionScope implements ITypeEnum{
    BILL_INSPECTION(InspectionScopeEnum.BILL_INSPECTION),
    BILL_NOT_EXIST(InspectionScopeEnum.BILL_NOT_EXIST),
    REPORT_INSPECTION(InspectionScopeEnum.REPORT_INSPECTION),
    ;
    private String number;

    InspectionScope(String number) {
        this.number = number;
    }

    /**
     * Copies the common enum's value, so both enums share one number per scope.
     */
    InspectionScope(InspectionScopeEnum inspectionScopeEnum) {
        this.number = inspectionScopeEnum.getValue();
    }

    @Override
    public String getNumber() {
        return this.number;
    }

    /**
     * 判断是否是 单据检查范围<br>
     * 只有单据的 单据检查范围 才需要比较业务单据，
     */
    @SuppressWarnings(value = {"UC_USELESS_OBJECT", "UC_USELESS_CONDITION"})
    public boolean isCompareBusinessBill() {
        // Identity comparison: only BILL_INSPECTION returns true; BILL_NOT_EXIST and
        // REPORT_INSPECTION return false.
        return this == BILL_INSPECTION;
    }

}
