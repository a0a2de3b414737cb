/*
 * Declares an interface with no methods, so a class that implements it takes on no obligations.
 */
package kd.tmc.fpm.business.spread.generator.analysis;

public interface IAnalysisSpreadDataGenerator {
}
