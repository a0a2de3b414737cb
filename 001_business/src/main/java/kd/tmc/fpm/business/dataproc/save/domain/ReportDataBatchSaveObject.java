/*
 * Describes one entry of a batch write of report data: the dimension members it targets, given by
 * their codes rather than ids, and a list of metric values to write at that point. The required
 * flags on ApiParam only document the open API contract. Nothing in this class checks them, so any
 * field, required or not, can be null. The outer class carries no ApiModel annotation, while its
 * nested MetricMember does.
 */
package kd.tmc.fpm.business.dataproc.save.domain;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;

public class  ReportDataBatchSaveObject implements Serializable {

    @ApiParam(value = "币别code", required = true)
    private String currencyCode;

    @ApiParam(value = "计划科目code", required = true)
    private String subjectCode;

    @ApiParam(value = "公司code")
    private String companyCode;

    @ApiParam(value = "结算方式code")
    private String settleTypeCode;

    @ApiParam(value = "主维度数据分录期间code", required = true)
    private String entryPeriodCode;

    /**
     * The three custom dimension codes are optional and independent, so an entry may set any
     * subset of them.
     */
    @ApiParam(value = "自定义维度1值code")
    private String custom1Code;

    @ApiParam(value = "自定义维度2值code")
    private String custom2Code;

    @ApiParam(value = "自定义维度3值code")
    private String custom3Code;

    /**
     * Stored and returned as the same list reference. Each element names one metric by its
     * TemplateMetricType and gives an amount for it, and nothing here stops two elements from
     * naming the same type.
     */
    @ApiParam(value = "度量值列表", required = true)
    private List<MetricMember> metricMembers;

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getSubjectCode() {
        return subjectCode;
    }

    public void setSubjectCode(String subjectCode) {
        this.subjectCode = subjectCode;
    }

    public String getCompanyCode() {
        return companyCode;
    }

    public void setCompanyCode(String companyCode) {
        this.companyCode = companyCode;
    }

    public String getSettleTypeCode() {
        return settleTypeCode;
    }

    public void setSettleTypeCode(String settleTypeCode) {
        this.settleTypeCode = settleTypeCode;
    }

    public String getEntryPeriodCode() {
        return entryPeriodCode;
    }

    public void setEntryPeriodCode(String entryPeriodCode) {
        this.entryPeriodCode = entryPeriodCode;
    }

    public String getCustom1Code() {
        return custom1Code;
    }

    public void setCustom1Code(String custom1Code) {
        this.custom1Code = custom1Code;
    }

    public String getCustom2Code() {
        return custom2Code;
    }

    public void setCustom2Code(String custom2Code) {
        this.custom2Code = custom2Code;
    }

    public String getCustom3Code() {
        return custom3Code;
    }

    public void setCustom3Code(String custom3Code) {
        this.custom3Code = custom3Code;
    }

    public List<MetricMember> getMetricMembers() {
        return metricMembers;
    }

    public void setMetricMembers(List<MetricMember> metricMembers) {
        this.metricMembers = metricMembers;
    }

    /**
     * A different type from ReportDataSaveObject.MetricMember despite the same simple name. It
     * picks the metric by enum rather than by id and carries one amount with an optional
     * AmountUnit, where the other type carries a plan amount.
     */
    @ApiModel
    public static class MetricMember implements Serializable{

        @ApiParam(value = "度量值预置类型", required = true)
        private TemplateMetricType templateMetricType;

        @ApiParam(value = "写入金额", required = true)
        private BigDecimal amount;

        /**
         * Not marked required, so it may be null while amount is set.
         */
        @ApiParam(value = "金额单位")
        private AmountUnit amountUnit;

        public TemplateMetricType getTemplateMetricType() {
            return templateMetricType;
        }

        public void setTemplateMetricType(TemplateMetricType templateMetricType) {
            this.templateMetricType = templateMetricType;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public void setAmount(BigDecimal amount) {
            this.amount = amount;
        }

        public AmountUnit getAmountUnit() {
            return amountUnit;
        }

        public void setAmountUnit(AmountUnit amountUnit) {
            this.amountUnit = amountUnit;
        }
    }
}
