/*
 * Returns a new calculator on every call: JSFormulaCalculator for the IFormulaCalculator API and
 * JSFormulaCalculatorV2 for the IFormulaCalculatorV2 API.
 */
package kd.tmc.fpm.business.spread.formula;

import kd.tmc.fpm.business.spread.formula.impl.JSFormulaCalculator;
import kd.tmc.fpm.business.spread.formula.impl.JSFormulaCalculatorV2;

/**
 * @Description 公式计算器工厂类
 */
public class FormulaCalculatorFactory {

    public static IFormulaCalculator createFormulaCalculator() {
        return new JSFormulaCalculator();
    }

    public static IFormulaCalculatorV2 createFormulaCalculatorV2() {
        return new JSFormulaCalculatorV2();
    }
}
