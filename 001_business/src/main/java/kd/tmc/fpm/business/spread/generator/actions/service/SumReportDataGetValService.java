/*
 * Adds the reported and original plan amounts on top of the base mapping and passes every other
 * metric type to it.
 */
package kd.tmc.fpm.business.spread.generator.actions.service;

import java.math.BigDecimal;

import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.report.ReportData;

public class SumReportDataGetValService extends ReportDataGetValService {

    @Override
    public BigDecimal getVal(ReportData reportData, TemplateMetricType metricType) {
        // For example, LOCKAMT is not handled here and falls through to the base, which returns
        // the lock amount.
        if (metricType == TemplateMetricType.REPORTPLANAMT) {
            return reportData.getReportPlanAmt();
        } else if (metricType == TemplateMetricType.ORIGINALPLANAMT) {
            return reportData.getOriginalPlanAmt();
        } else {
            return super.getVal(reportData, metricType);
        }
    }
}
