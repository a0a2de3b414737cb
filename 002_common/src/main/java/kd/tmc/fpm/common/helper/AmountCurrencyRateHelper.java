/*
 * Converts an amount from one AmountUnitEnum unit to another by calling AmountUtil.convert with
 * the arguments reordered to source unit, target unit, amount.
 */
package kd.tmc.fpm.common.helper;

import java.math.BigDecimal;

import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.utils.AmountUtil;

public class AmountCurrencyRateHelper {

    public static final Integer LESS_CURRENCY_MEM_SIZE = 2;

    public static BigDecimal convertAmt(BigDecimal sourceAmt, AmountUnitEnum sourceAmountUnit, AmountUnitEnum targetAmountUnit){
        return AmountUtil.convert(sourceAmountUnit, targetAmountUnit, sourceAmt);
    }

}
