/*
 * Compares numbers by value through BigDecimal, so a Long 1 equals a BigDecimal 1.00, and tests
 * whether text parses as a decimal number.
 */
package kd.tmc.fpm.common.utils;

import java.math.BigDecimal;

/**
 * @description: 数值比较工具，按数值大小比较（1.0 与 1.00 相等）
 */
public class NumberUtils {

    public static boolean equals(Number left, Number right) {
        // Two nulls are equal; a null and a number are not.
        if (left == null || right == null) {
            return left == right;
        }
        // compareTo ignores scale where BigDecimal.equals would not: 1.0 against 1.00 gives 0
        // here.
        return toBigDecimal(left).compareTo(toBigDecimal(right)) == 0;
    }

    public static boolean greaterThan(Number left, Number right) {
        return toBigDecimal(left).compareTo(toBigDecimal(right)) > 0;
    }

    public static boolean lessThan(Number left, Number right) {
        return toBigDecimal(left).compareTo(toBigDecimal(right)) < 0;
    }

    /**
     * 是否为数值文本，如 "12"、"-3.5"
     */
    public static boolean isNumber(String str) {
        if (str == null || str.trim().isEmpty()) {
            return false;
        }
        try {
            // Parsing the trimmed text means " 12 " passes, and BigDecimal also accepts exponent
            // forms such as "1e3".
            new BigDecimal(str.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static BigDecimal toBigDecimal(Number number) {
        // Going through toString keeps the decimal a Double prints, so 0.1 stays 0.1 rather than
        // the binary expansion new BigDecimal(double) would give.
        return number instanceof BigDecimal ? (BigDecimal) number : new BigDecimal(number.toString());
    }
}
