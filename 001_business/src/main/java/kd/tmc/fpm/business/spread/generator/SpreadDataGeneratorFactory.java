/*
 * Creates report spread data generators. Each call returns a new ReportSpreadDataGenerator,
 * exposed only as IReportSpreadDataGenerator so that callers do not depend on the concrete class.
 */
package kd.tmc.fpm.business.spread.generator;

import kd.tmc.fpm.business.spread.generator.report.IReportSpreadDataGenerator;
import kd.tmc.fpm.business.spread.generator.report.ReportSpreadDataGenerator;

public class SpreadDataGeneratorFactory {
    public static IReportSpreadDataGenerator createReportDataGenerator() {
        return new ReportSpreadDataGenerator();
    }
}
