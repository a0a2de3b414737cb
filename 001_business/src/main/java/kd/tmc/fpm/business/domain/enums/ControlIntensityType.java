/*
 * Names the rigid and soft control strengths, copying each code from ControlIntensityEnum's
 * getValue for getNumber.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.ControlIntensityEnum;

/**
 * 控制强度类型
 *
 */
public enum ControlIntensityType implements ITypeEnum {
    RIGID(ControlIntensityEnum.RIGID), // 刚性（硬控制）
    SOFT(ControlIntensityEnum.SOFT); // 柔性（软控制）

    private String number;

    ControlIntensityType(String number) {
        this.number = number;
    }

    ControlIntensityType(ControlIntensityEnum controlIntensityEnum) {
        // Evaluated once per constant; getNumber returns the stored string.
        this.number = controlIntensityEnum.getValue();
    }

    @Override
    public String getNumber() {
        return this.number;
    }
}
