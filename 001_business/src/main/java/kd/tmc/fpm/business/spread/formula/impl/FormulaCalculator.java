/*
 * Declares an empty class with no fields or methods of its own.
 */
package kd.tmc.fpm.business.spread.formula.impl;

public class FormulaCalculator {
}
