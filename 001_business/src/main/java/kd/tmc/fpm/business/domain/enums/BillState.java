/*
 * Wraps BillStatusEnum, copying its code and name description once when each constant is built.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.BillStatusEnum;

/**
 * 单据状态
 */
public enum BillState implements ITypeEnum {
    STAGE(BillStatusEnum.STAGE), // 暂存
    COMMITTED(BillStatusEnum.COMMITTED), // 提交
    AUDITED(BillStatusEnum.AUDITED); // 审核

    private String number;
    private String name;

    BillState(BillStatusEnum billStatusEnum) {
        this.number = billStatusEnum.getCode();
        this.name = billStatusEnum.getName().getDescription();
    }

    @Override
    public String getNumber() {
        return this.number;
    }


    /**
     * Returns the description captured at construction; it is not re-read from BillStatusEnum on
     * later calls.
     */
    public String getName() {
        return this.name;
    }
}
