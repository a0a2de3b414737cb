/*
 * Holds the filters for loading report data: dimensions with value lists, allowed report statuses,
 * template type, report period and two flags. Every field starts null and setters store arguments
 * as given, so a loader reading it must handle any unset field.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;

public class RDBizLoadDto implements Serializable {

    /**
     * Holds Dimension objects, not ids, despite the field name.
     */
    private List<Dimension> dimIdList;
    /**
     * A list of value lists; nothing here checks that its size or order lines up with dimIdList.
     */
    private List<List<Object>> dimValList;
    private List<ReportStatus> reportStatusList;
    private TemplateType templateType;
    private Long reportPeriodId;
    /**
     * Boxed flag, like mainTable: null, true and false are three distinct states for a reader.
     */
    private Boolean effectFlag;
    private Boolean mainTable;

    public List<Dimension> getDimIdList() {
        return dimIdList;
    }

    public void setDimIdList(List<Dimension> dimIdList) {
        this.dimIdList = dimIdList;
    }

    public List<List<Object>> getDimValList() {
        return dimValList;
    }

    public void setDimValList(List<List<Object>> dimValList) {
        this.dimValList = dimValList;
    }

    public Boolean getEffectFlag() {
        return effectFlag;
    }

    public void setEffectFlag(Boolean effectFlag) {
        this.effectFlag = effectFlag;
    }

    public List<ReportStatus> getReportStatusList() {
        return reportStatusList;
    }

    public void setReportStatusList(List<ReportStatus> reportStatusList) {
        this.reportStatusList = reportStatusList;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public TemplateType getTemplateType() {
        return templateType;
    }

    public void setTemplateType(TemplateType templateType) {
        this.templateType = templateType;
    }

    public Boolean getMainTable() {
        return mainTable;
    }

    public void setMainTable(Boolean mainTable) {
        this.mainTable = mainTable;
    }
}
