/*
 * Marks a linked period's direction as beginning or ending, with the numbers "1" and "2";
 * isBeginning and isEnding test the constant by identity.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * @description 联动周期方向
 */
public enum PeriodDirection implements ITypeEnum {

    BEGINNING("1"),
    ENDING("2");

    private String number;

    PeriodDirection(String beginOrEndMarkEnum) {
        this.number = beginOrEndMarkEnum;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public boolean isBeginning() {
        return BEGINNING == this;
    }

    public boolean isEnding() {
        return ENDING == this;
    }

}
