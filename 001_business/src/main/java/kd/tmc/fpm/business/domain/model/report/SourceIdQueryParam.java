/*
 * Parameter object carrying the IDs of a plan system, report, organization, period and report
 * type, together with template use and type settings, a main-table flag and a list of ReportData
 * rows. Callers fill it through setters and read it back through getters. Nothing validates or
 * defaults the values beyond Java's own defaults, which are null for object fields and false for
 * the flag.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;

public class SourceIdQueryParam implements Serializable {

    private Long systemId;
    private TemplateUseType templateUseType;
    /**
     * The bean property for this flag is named mainTable, because the setter drops the "is" prefix
     * while the field and getter keep it. This matters to any code that maps properties by name or
     * reflection.
     */
    private boolean isMainTable;
    private TemplateType templateType;
    private Long reportId;
    private Long reportOrgId;
    private Long reportPeriodId;
    private Long reportTypeId;

    /**
     * The list reference is stored and handed back as given, with no copying or wrapping. A change
     * made through the setter's argument or the getter's result is therefore seen by both.
     */
    private List<ReportData> reportDataList;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public TemplateUseType getTemplateUseType() {
        return templateUseType;
    }

    public void setTemplateUseType(TemplateUseType templateUseType) {
        this.templateUseType = templateUseType;
    }

    public boolean isMainTable() {
        return isMainTable;
    }

    public void setMainTable(boolean mainTable) {
        isMainTable = mainTable;
    }

    public TemplateType getTemplateType() {
        return templateType;
    }

    public void setTemplateType(TemplateType templateType) {
        this.templateType = templateType;
    }

    public List<ReportData> getReportDataList() {
        return reportDataList;
    }

    public void setReportDataList(List<ReportData> reportDataList) {
        this.reportDataList = reportDataList;
    }
}
