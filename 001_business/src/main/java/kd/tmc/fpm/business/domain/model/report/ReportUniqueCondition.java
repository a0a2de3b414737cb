/*
 * Serializable key built from the report org, template, parent template and report period ids,
 * with value equality over all four, so that equal conditions collapse in hash sets and maps.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.Objects;

public class ReportUniqueCondition implements Serializable {
    private Long reportOrgId;
    private Long templateId;
    private Long parentTemplateId;
    private Long reportPeriodId;

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public Long getParentTemplateId() {
        return parentTemplateId;
    }

    public void setParentTemplateId(Long parentTemplateId) {
        this.parentTemplateId = parentTemplateId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means a subclass instance never equals a base-class instance.
        if (o == null || getClass() != o.getClass()) return false;
        ReportUniqueCondition that = (ReportUniqueCondition) o;
        // Objects.equals makes two nulls equal: conditions with the same org, template and period
        // ids and both parent ids null are equal and hash alike.
        return Objects.equals(reportOrgId, that.reportOrgId)
                && Objects.equals(templateId, that.templateId)
                && Objects.equals(reportPeriodId, that.reportPeriodId)
                && Objects.equals(parentTemplateId, that.parentTemplateId);
    }

    @Override
    public int hashCode() {
        // The fields are mutable, so changing one after use as a map key changes the hash and the
        // entry can no longer be found.
        return Objects.hash(reportOrgId, templateId, reportPeriodId, parentTemplateId);
    }
}
