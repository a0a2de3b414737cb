/*
 * Mirrors InoutCollectApplyStatusEnum's three apply states, copying each code via getCode so
 * getNumber can return it.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.InoutCollectApplyStatusEnum;

public enum ApplyStatus implements ITypeEnum {
    NOT_APPLY(InoutCollectApplyStatusEnum.NOT_APPLY), // 未申请
    APPLYING(InoutCollectApplyStatusEnum.APPLYING), // 申请中
    APPLIED(InoutCollectApplyStatusEnum.APPLIED); // 已申请

    private String number;

    ApplyStatus(InoutCollectApplyStatusEnum applyStatusEnum) {
        // Read once at constant creation; getNumber returns this stored copy.
        this.number = applyStatusEnum.getCode();
    }

    ApplyStatus(String number) {
        this.number = number;
    }


    @Override
    public String getNumber() {
        return this.number;
    }
}
