/*
 * Holds the header settings of a report template, such as number, name, owning system, type,
 * layout start, amounts and report types, as a serializable value object. fromTemplate fills one
 * from a ReportTemplate by copying fields one at a time through getters and setters. The other
 * members are plain accessors that store and return values as given, with no checks or defaults
 * beyond Java's field defaults. Three fields, the template use, the analysis template list and the
 * effective date, are not filled by fromTemplate and stay null until their setters are called.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.TemplateSmartGetValSetType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;

public class TemplateBaseInfo implements Serializable {

    /**
     * Typed as Object, so whatever value is stored, including the value fromTemplate takes from
     * ReportTemplate.getName, is returned unchanged; callers must cast it themselves.
     */
    private Object name; //  支持多语言

    private String number;

    private Long systemId; // 所属系统

    private TemplateType templateType; // 模板类型

    private boolean mainTable; // 报表主体

    private String startLocation; // 起始坐标

    /**
     * Integer rather than int, so it stays null when unset instead of defaulting to 0.
     */
    private Integer maxLineCount; // 最大行数

    /**
     * Still copied by fromTemplate from the template's report periods, so it keeps being filled
     * even though it is deprecated.
     */
    @Deprecated
    private List<Long> reportPeriods;

    private AmountUnit amountUnit; // 金额单位

    private String description; // 描述

    private boolean enable; //启用状态

    private boolean detailIncludeSum;//是否包含总计行

    //报表类型集合
    private List<TemplateReportType> reportTypeList;

    private TemplateSmartGetValSetType smartGetValSetType; // 智能取值设置

    /**
     * Not set by fromTemplate; null unless setTemplateUses is called.
     */
    private TemplateUseType templateUses; // 模板用途

    /**
     * Not set by fromTemplate; null unless setStatAnalysisTemplateList is called.
     */
    private List<ReportTemplate> statAnalysisTemplateList; // 指标分析模板


    //生效日期
    private Date effectiveDate;

    /**
     * Needs a non-null template, or the first getter call throws NullPointerException. List values
     * (report periods and report types) are stored as the template's getters return them, without
     * copying here, so both objects may share the same list instances.
     */
    public static TemplateBaseInfo fromTemplate(ReportTemplate template){
        TemplateBaseInfo templateBaseInfo = new TemplateBaseInfo();
        templateBaseInfo.setNumber(template.getNumber());
        templateBaseInfo.setName(template.getName());
        templateBaseInfo.setSystemId(template.getSystemId());
        templateBaseInfo.setTemplateType(template.getTemplateType());
        templateBaseInfo.setStartLocation(template.getStartLocation());
        templateBaseInfo.setMaxLineCount(template.getMaxLineCount());
        templateBaseInfo.setMainTable(template.isMainTable());
        templateBaseInfo.setAmountUnit(template.getAmountUnit());
        templateBaseInfo.setEnable(template.isEnable());
        templateBaseInfo.setReportPeriods(template.getReportPeriods());
        templateBaseInfo.setDescription(template.getDescription());
        templateBaseInfo.setDetailIncludeSum(template.isDetailIncludeSum());
        templateBaseInfo.setSmartGetValSetType(template.getSmartGetValSetType());
        templateBaseInfo.setReportTypeList(template.getReportTypeList());
        return templateBaseInfo;
    }

    /**
     * Primitive boolean, so it reads false until set, including when the object was built with the
     * no-argument constructor.
     */
    public boolean isDetailIncludeSum() {
        return detailIncludeSum;
    }

    public void setDetailIncludeSum(boolean detailIncludeSum) {
        this.detailIncludeSum = detailIncludeSum;
    }

    public Object getName() {
        return name;
    }

    public void setName(Object name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public TemplateType getTemplateType() {
        return templateType;
    }

    public void setTemplateType(TemplateType templateType) {
        this.templateType = templateType;
    }

    public boolean isMainTable() {
        return mainTable;
    }

    public void setMainTable(boolean mainTable) {
        this.mainTable = mainTable;
    }

    public String getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(String startLocation) {
        this.startLocation = startLocation;
    }

    public Integer getMaxLineCount() {
        return maxLineCount;
    }

    public void setMaxLineCount(Integer maxLineCount) {
        this.maxLineCount = maxLineCount;
    }

    public List<Long> getReportPeriods() {
        return reportPeriods;
    }

    public void setReportPeriods(List<Long> reportPeriods) {
        this.reportPeriods = reportPeriods;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public List<TemplateReportType> getReportTypeList() {
        return reportTypeList;
    }

    public void setReportTypeList(List<TemplateReportType> reportTypeList) {
        this.reportTypeList = reportTypeList;
    }

    public TemplateSmartGetValSetType getSmartGetValSetType() {
        return smartGetValSetType;
    }

    public void setSmartGetValSetType(TemplateSmartGetValSetType smartGetValSetType) {
        this.smartGetValSetType = smartGetValSetType;
    }

    public TemplateUseType getTemplateUses() {
        return templateUses;
    }

    public void setTemplateUses(TemplateUseType templateUses) {
        this.templateUses = templateUses;
    }

    public List<ReportTemplate> getStatAnalysisTemplateList() {
        return statAnalysisTemplateList;
    }

    public void setStatAnalysisTemplateList(List<ReportTemplate> statAnalysisTemplateList) {
        this.statAnalysisTemplateList = statAnalysisTemplateList;
    }

    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }
}
