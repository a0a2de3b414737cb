/*
 * Serializable holder of the settings used to generate a report: which plan system, period,
 * organisation and templates are involved, the date range, and the exchange-rate source. Only the
 * default constructor exists, so every field is null until its setter runs.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

/**
 * The fields are plain values with no validation or derived state. The template ids and the
 * templates in templateList are held separately, and nothing here keeps them in step.
 */
public class ReportGenerateInfo implements Serializable {

    /**
     * 预算方案
     */
    private Long systemId;
    /**
     * 报表期间
     */
    private Long reportPeriodId;
    /**
     * 开始日期
     */
    private Date startDate;
    /**
     * 结束日期
     */
    private Date closeDate;
    /**
     * 汇率表
     */
    private Long exchangeRateTableId;
    /**
     * 汇率日期
     */
    private Date exchangeRateDate;
    /**
     * `报表组织`
     */
    private Long reportOrgId;
    /**
     * 被继承的模板id
     */
    private Long parentTemplateId;
    /**
     * 生成报表的模板id
     */
    private Long templateId;
    /**
     * 被生成的报表表id
     */
    private Long templateBakId;
    /**
     * 当前操作填报间
     */
    private Long periodMemberId;

    /**
     * Kept by reference: setTemplateList stores the given list and getTemplateList returns it, so
     * changes made on either side are shared.
     */
    private List<ReportTemplate> templateList;

    public Long getParentTemplateId() {
        return parentTemplateId;
    }

    public void setParentTemplateId(Long parentTemplateId) {
        this.parentTemplateId = parentTemplateId;
    }

    /**
     * Date is mutable and is returned by reference, so altering the returned object changes this
     * field too; the same holds for the other date getters.
     */
    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /**
     * Boxed Long: an unset id is null, not zero, so unboxing it without a check throws
     * NullPointerException.
     */
    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public Date getCloseDate() {
        return closeDate;
    }

    public void setCloseDate(Date closeDate) {
        this.closeDate = closeDate;
    }

    public Long getExchangeRateTableId() {
        return exchangeRateTableId;
    }

    public void setExchangeRateTableId(Long exchangeRateTableId) {
        this.exchangeRateTableId = exchangeRateTableId;
    }

    public Date getExchangeRateDate() {
        return exchangeRateDate;
    }

    public void setExchangeRateDate(Date exchangeRateDate) {
        this.exchangeRateDate = exchangeRateDate;
    }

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

    public Long getPeriodMemberId() {
        return periodMemberId;
    }

    public void setPeriodMemberId(Long periodMemberId) {
        this.periodMemberId = periodMemberId;
    }

    public Long getTemplateBakId() {
        return templateBakId;
    }

    public void setTemplateBakId(Long templateBakId) {
        this.templateBakId = templateBakId;
    }

    public List<ReportTemplate> getTemplateList() {
        return templateList;
    }

    public void setTemplateList(List<ReportTemplate> templateList) {
        this.templateList = templateList;
    }
}
