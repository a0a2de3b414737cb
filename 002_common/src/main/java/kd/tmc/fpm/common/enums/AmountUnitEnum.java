/*
 * Lists amount units plus a FROMPARENT entry, each keyed by a lowercase string code. The static
 * getName and get methods both scan values() in declaration order and compare codes with equals,
 * so matching is case-sensitive. getName returns the label text from the bridge, while get returns
 * the constant. Both return null for a null or unmatched code.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum AmountUnitEnum {
    ONE(new MultiLangEnumBridge("元", "AmountUnitEnum_0", "tmc-fpm-common"), "one"),
    THOUSAND(new MultiLangEnumBridge("千元", "AmountUnitEnum_1", "tmc-fpm-common"), "thousand"),
    TEN_THOUSAND(new MultiLangEnumBridge("万元", "AmountUnitEnum_2", "tmc-fpm-common"), "ten_thousand"),
    MILLION(new MultiLangEnumBridge("百万元", "AmountUnitEnum_3", "tmc-fpm-common"), "million"),
    HUNDRED_MILLION(new MultiLangEnumBridge("亿元", "AmountUnitEnum_4", "tmc-fpm-common"), "hundred_million"),
    FROMPARENT(new MultiLangEnumBridge("沿用主表", "AmountUnitEnum_5", "tmc-fpm-common"), "fromparent");

    private MultiLangEnumBridge bridge = null;
    private String value;

    AmountUnitEnum(MultiLangEnumBridge bridge, String value) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return this.value;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    /**
     * Null input returns before the scan, since value.equals would otherwise throw; e.g.
     * "thousand" yields THOUSAND's label, while "Thousand" yields null.
     */
    public static String getName(String value) {
        if (value == null) {
            return null;
        } else {
            AmountUnitEnum[] enums = values();
            int length = enums.length;

            for(int i = 0; i < length; ++i) {
                AmountUnitEnum se = enums[i];
                if (value.equals(se.getValue())) {
                    return se.getName();
                }
            }

            return null;
        }
    }

    /**
     * Uses the same scan as getName but returns the constant, so callers can branch on it; the
     * result is null when no code matches.
     */
    public static AmountUnitEnum get(String value) {
        if (value == null) {
            return null;
        } else {
            AmountUnitEnum[] enums = values();
            int length = enums.length;

            for(int i = 0; i < length; ++i) {
                AmountUnitEnum se = enums[i];
                if (value.equals(se.getValue())) {
                    return se;
                }
            }

            return null;
        }
    }
}
