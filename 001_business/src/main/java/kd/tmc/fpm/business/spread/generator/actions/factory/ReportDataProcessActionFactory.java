/*
 * Picks the data-processing step for a report by its template type. Detail templates get the
 * detail action, and every other template type gets the fix action; both receive the same system
 * and report.
 */
package kd.tmc.fpm.business.spread.generator.actions.factory;

import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataProcessDetailAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataProcessFixAction;

public class ReportDataProcessActionFactory {
    public static IReportDataProcessAction getReportDataProcessAction(ReportDataSource report, FundPlanSystem system) {
        ReportTemplate template = report.getTemplate();
        // Only TemplateType.DETAIL is matched, by identity. Any other type, including enum values
        // added later, falls through to the fix action. getTemplate() must not return null here.
        if (template.getTemplateType() == TemplateType.DETAIL) {
            return new ReportDataProcessDetailAction(system, report);
        }
        return new ReportDataProcessFixAction(system, report);
    }
}
