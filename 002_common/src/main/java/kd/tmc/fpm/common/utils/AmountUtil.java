/*
 * Converts an amount by multiplying by the source unit's factor and dividing by the target unit's
 * factor.
 */
package kd.tmc.fpm.common.utils;

import java.math.BigDecimal;

import kd.tmc.fpm.common.enums.AmountUnitEnum;

/**
 * @description: 金额单位换算
 */
public class AmountUtil {

    /**
     * 将金额从源单位换算为目标单位，例如 10000 元换算为万元得 1。
     * 单位为空或为“沿用主表”时不换算。
     */
    public static BigDecimal convert(AmountUnitEnum sourceUnit, AmountUnitEnum targetUnit, BigDecimal amount) {
        // A null amount or unit, or two equal units, returns the amount unchanged.
        if (amount == null || sourceUnit == null || targetUnit == null || sourceUnit == targetUnit) {
            return amount;
        }
        BigDecimal sourceScale = getScale(sourceUnit);
        BigDecimal targetScale = getScale(targetUnit);
        // A unit outside the five cases of getScale has no factor, so the amount is returned as
        // given.
        if (sourceScale == null || targetScale == null) {
            return amount;
        }
        // 单位都是10的幂，除法总能精确结束
        return amount.multiply(sourceScale).divide(targetScale);
    }

    private static BigDecimal getScale(AmountUnitEnum unit) {
        switch (unit) {
            case ONE:
                return BigDecimal.ONE;
            case THOUSAND:
                return new BigDecimal("1000");
            case TEN_THOUSAND:
                return new BigDecimal("10000");
            case MILLION:
                return new BigDecimal("1000000");
            case HUNDRED_MILLION:
                return new BigDecimal("100000000");
            default:
                return null;
        }
    }
}
