/*
 * Flow control types keyed by one-letter numbers A to D, with a lookup that ignores case and
 * static tests that need an exact match on raw numbers.
 */
package kd.tmc.fpm.business.domain.enums;

import java.util.Objects;

/**
 * 流量控制类型
 */
public enum FlowType {

    BALANCE("A"),
    IN("B"),
    OUT("C"),
    NONLIMIT("D");


    private String number;


    FlowType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Ignores case, so "b" returns IN; an unknown number returns null and a null number throws
     * NullPointerException.
     */
    public static FlowType getByNumber(String number) {
        for (FlowType mt : FlowType.values()) {
            if (number.equalsIgnoreCase(mt.getNumber())) {
                return mt;
            }
        }
        return null;
    }

    public static boolean isIn(String number){
        // Exact, case-sensitive match via Objects.equals, so a null number gives false and "b" is
        // not IN.
        return Objects.equals(number, IN.getNumber());
    }

    public static boolean isOut(String number){
        return Objects.equals(number, OUT.getNumber());
    }

    public static boolean isBalance(String number){
        return Objects.equals(number, BALANCE.getNumber());
    }

    public static boolean isNonLimit(String number){
        return Objects.equals(number, NONLIMIT.getNumber());
    }

    public boolean isNonLimitLevel(){
        // True for BALANCE, IN and OUT, false only for NONLIMIT.
        return Objects.equals(this.number, IN.getNumber()) || Objects.equals(this.number, OUT.getNumber()) || Objects.equals(this.number, BALANCE.getNumber());
    }
}
