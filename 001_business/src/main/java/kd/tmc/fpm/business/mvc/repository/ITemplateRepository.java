/*
 * Declares loading and saving of report templates by ID, number, period type within a system, or
 * ID list. It also handles backup copies: backupTemplateList takes template IDs, and the Bak
 * loaders read backups by template ID or by report IDs, the latter as a map keyed by Long.
 */
package kd.tmc.fpm.business.mvc.repository;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

public interface ITemplateRepository {

    ReportTemplate loadTemplate(long templateId);

    List<ReportTemplate> backupTemplateList(List<Long> list);

    ReportTemplate saveTemplate(ReportTemplate reportTemplate);

    /**
     * Takes primitive longs for both the period type and the system, so null Long arguments fail
     * on unboxing.
     */
    List<ReportTemplate> loadTemplateByPeriodType(long periodTypeId, long systemId);

    List<ReportTemplate> loadTemplate(List<Long> templateIds);

    List<ReportTemplate> loadTemplateBak(Collection<Long> templateId);

    ReportTemplate loadTemplateBak(Long templateId);

    ReportTemplate loadTemplate(String templateNumber);

    Map<Long,ReportTemplate> loadTemplateBakByReportIds(Collection<Long> reportIds);
}
