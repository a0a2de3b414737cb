/*
 * Ignores the metric type and always returns the plan reference amount; for example, PLANAMT still
 * yields getPlanReferenceAmt().
 */
package kd.tmc.fpm.business.spread.generator.actions.service;

import java.math.BigDecimal;

import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.report.ReportData;

public class ReportDataSmartValVerService extends ReportDataGetValService {

    @Override
    public BigDecimal getVal(ReportData reportData, TemplateMetricType metricType) {
        return reportData.getPlanReferenceAmt();
    }
}
