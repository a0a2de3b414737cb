/*
 * Tracks a control request through the single-letter codes A to D, with isInit testing for the
 * starting state.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 控制请求状态
 *
 */
public enum ControlRequestStatus implements ITypeEnum {
    INIT("A"), WAIT_CONSUME("B"), CONSUMED("C"), DELETED("D");

    private String number;

    ControlRequestStatus(String number) {
        this.number = number;
    }

    public boolean isInit() {
        return this == INIT;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
