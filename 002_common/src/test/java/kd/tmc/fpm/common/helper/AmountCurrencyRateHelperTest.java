/*
 * Checks convertAmt between amount units: 12345 in ONE becomes 1.2345 in TEN_THOUSAND, 1.5
 * ten-thousands becomes 15000, 0.25 million becomes 250 thousands, and an amount in FROMPARENT
 * comes back unchanged.
 */
package kd.tmc.fpm.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.tmc.fpm.common.enums.AmountUnitEnum;

/** Amounts of another unit are converted before they are summed or offset (AmountUtil underneath). */
class AmountCurrencyRateHelperTest {

    @Test
    void convertsBetweenUnitsAndLeavesTheInheritedUnitAlone() {
        // assertEquals on BigDecimal also compares scale, so this expects scale 4 exactly; the
        // next two checks use compareTo and accept any scale.
        assertEquals(new BigDecimal("1.2345"), AmountCurrencyRateHelper.convertAmt(new BigDecimal("12345"), AmountUnitEnum.ONE, AmountUnitEnum.TEN_THOUSAND));
        assertEquals(0, new BigDecimal("15000").compareTo(AmountCurrencyRateHelper.convertAmt(new BigDecimal("1.5"), AmountUnitEnum.TEN_THOUSAND, AmountUnitEnum.ONE)));
        assertEquals(0, new BigDecimal("250").compareTo(AmountCurrencyRateHelper.convertAmt(new BigDecimal("0.25"), AmountUnitEnum.MILLION, AmountUnitEnum.THOUSAND)));
        assertEquals(new BigDecimal("7"), AmountCurrencyRateHelper.convertAmt(new BigDecimal("7"), AmountUnitEnum.FROMPARENT, AmountUnitEnum.ONE));
    }
}
