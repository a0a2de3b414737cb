/*
 * Lists the amount units, each with a lowercase code and a localized display name, and converts
 * them to and from the shared AmountUnitEnum. Lookup by code, the two convert methods and the code
 * list all work from the same constants. FROMPARENT has no counterpart in AmountUnitEnum, so it
 * drops out of conversion and is left out of the code list.
 */
package kd.tmc.fpm.business.domain.enums;

import java.util.Arrays;
import java.util.List;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;
import kd.tmc.fpm.common.enums.AmountUnitEnum;

public enum AmountUnit {
    ONE("one", new MultiLangEnumBridge("元", "AmountUnit_0", "tmc-fpm-business")),
    THOUSAND("thousand", new MultiLangEnumBridge("千元", "AmountUnit_1", "tmc-fpm-business")),
    TEN_THOUSAND("ten_thousand", new MultiLangEnumBridge("万元", "AmountUnit_2", "tmc-fpm-business")),
    MILLION("million", new MultiLangEnumBridge("百万元", "AmountUnit_3", "tmc-fpm-business")),
    HUNDRED_MILLION("hundred_million", new MultiLangEnumBridge("亿元", "AmountUnit_4", "tmc-fpm-business")),
    FROMPARENT("fromparent", new MultiLangEnumBridge("沿用主表", "AmountUnit_5", "tmc-fpm-business"));
    private String number;
    private MultiLangEnumBridge name;

    AmountUnit(String number, MultiLangEnumBridge name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    /**
     * The display name is loaded through the multi-language bridge on each call rather than held
     * as text.
     */
    public String getName() {
        return name.loadKDString();
    }


    /**
     * Matches the code ignoring case, so "ONE" finds ONE; returns null when nothing matches, and a
     * null code raises NullPointerException.
     */
    public static AmountUnit getByNumber(String number) {
        for (AmountUnit mt : AmountUnit.values()) {
            if (number.equalsIgnoreCase(mt.getNumber())) {
                return mt;
            }
        }
        return null;
    }

    /**
     * FROMPARENT falls to the default branch and yields null; a null unit raises
     * NullPointerException at the switch.
     */
    public static AmountUnitEnum convert(AmountUnit unit) {
        AmountUnitEnum amountUnit = null;
        switch (unit) {
            case ONE:
                amountUnit = AmountUnitEnum.ONE;
                break;
            case MILLION:
                amountUnit = AmountUnitEnum.MILLION;
                break;
            case THOUSAND:
                amountUnit = AmountUnitEnum.THOUSAND;
                break;
            case TEN_THOUSAND:
                amountUnit = AmountUnitEnum.TEN_THOUSAND;
                break;
            case HUNDRED_MILLION:
                amountUnit = AmountUnitEnum.HUNDRED_MILLION;
                break;
            default:
                break;

        }
        return amountUnit;
    }

    /**
     * Inverse of the convert above; any AmountUnitEnum constant not listed in these cases returns
     * null.
     */
    public static AmountUnit convert(AmountUnitEnum amountUnitEnum) {
        AmountUnit amountUnit = null;
        switch (amountUnitEnum) {
            case ONE:
                amountUnit = AmountUnit.ONE;
                break;
            case MILLION:
                amountUnit = AmountUnit.MILLION;
                break;
            case THOUSAND:
                amountUnit = AmountUnit.THOUSAND;
                break;
            case TEN_THOUSAND:
                amountUnit = AmountUnit.TEN_THOUSAND;
                break;
            case HUNDRED_MILLION:
                amountUnit = AmountUnit.HUNDRED_MILLION;
                break;
            default:
                break;
        }
        return amountUnit;
    }

    /**
     * 金额单位编码列表（不含沿用主表）
     */
    public static List<String> getAmountUnitList() {

        // The order is ONE, MILLION, THOUSAND, TEN_THOUSAND, HUNDRED_MILLION, not ascending size;
        // the list is fixed-size, so adding or removing throws.
        return Arrays.asList(ONE.getNumber(), MILLION.getNumber(),
                THOUSAND.getNumber(), TEN_THOUSAND.getNumber(),
                HUNDRED_MILLION.getNumber());
    }
}
