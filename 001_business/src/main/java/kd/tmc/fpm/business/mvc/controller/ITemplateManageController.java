/*
 * Contract for template editing: create from base info, load or copy by id, then save, refresh the
 * report for a period with an optional version, update the dimension layout, account settings or
 * base info, and release. Every call after newTemplate, loadTemplate and copyTemplate takes the
 * ReportTemplate being edited.
 */
package kd.tmc.fpm.business.mvc.controller;

import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;

public interface ITemplateManageController {

    void newTemplate(TemplateBaseInfo baseInfo);

    void loadTemplate(long templateId);

    void copyTemplate(long copyTemplateId);

    void saveTemplate(ReportTemplate template);

    void refreshReport(ReportTemplate template, Long period);

    void refreshReport(ReportTemplate template, Long period, Long versionId);

    void updateDimLayout(ReportTemplate template, TemplateLayout layout);

    void updateAccountSetting(ReportTemplate template);

    void updateBaseInfo(ReportTemplate template, TemplateBaseInfo templateBaseInfo);

    void releaseTemplate(ReportTemplate template);
}
