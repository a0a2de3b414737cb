/*
 * Chooses which amount of a ReportData a cell shows for a template metric type; subclasses
 * override getVal to add or replace mappings.
 */
package kd.tmc.fpm.business.spread.generator.actions.service;

import java.math.BigDecimal;

import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.report.ReportData;

public class ReportDataGetValService {

    /**
     * PLANAMT, LOCKAMT, ACTMAT and PLANREFERENCEAMT each map to their own amount; any other type,
     * including null, falls back to the plan amount.
     */
    public BigDecimal getVal(ReportData reportData, TemplateMetricType metricType) {
        if (metricType == TemplateMetricType.PLANAMT) {
            return reportData.getPlanAmt();
        } else if (metricType == TemplateMetricType.LOCKAMT) {
            return reportData.getLockAmt();
        } else if (metricType == TemplateMetricType.ACTMAT) {
            return reportData.getActAmt();
        } else if (metricType == TemplateMetricType.PLANREFERENCEAMT) {
            return reportData.getPlanReferenceAmt();
        } else {
            return reportData.getPlanAmt();
        }
    }
}
