/*
 * Holds the before-offset and after-offset states of internal transactions as lowercase string
 * numbers.
 */
package kd.tmc.fpm.business.domain.enums;

import java.util.Objects;

/**
 * 内部往来的抵销状态
 */
public enum InternalOffsetStateType implements ITypeEnum {
    BEFOREOFFSET("beforeoffset"),
    AFTEROFFSET("afteroffset"),
    ;

    private String number;

    InternalOffsetStateType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return this.number;
    }

    public static boolean checkOffset(String number){

        // Exact, case-sensitive match: only "afteroffset" returns true, while null, "beforeoffset"
        // and "AfterOffset" all return false.
        return Objects.equals(number,AFTEROFFSET.getNumber());

    }


}
