/*
 * Carries one report data record as a serializable value object: ids for the report, its data row,
 * system, template, period, organisation, currency, subject, company, settlement type and entry
 * period, plus amounts, a status and an effect flag. The ApiModel and ApiParam annotations publish
 * the class and its fields as open API model metadata. Every method is a plain getter or setter
 * with no checks, so any field may be null until set. Per-metric values sit in a list of the
 * nested MetricMember type.
 */
package kd.tmc.fpm.business.dataproc.save;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.tmc.fpm.business.domain.enums.ReportStatus;

@ApiModel
public class ReportDataSaveObject implements Serializable {
	@ApiParam("报表数据Id")
    private Long reportId;

    @ApiParam("报表数据reportDataId")
	private Long reportDataId;
	
    @ApiParam("体系ID")
    private Long systemId;
    /**
     * 模板ID
     */
    @ApiParam("模板ID")
    private Long templateId;

    /**
     * 模板名称
     */
    @ApiParam("模板名称")
    private String templateName;

    /**
     * 编报期间ID
     */
    @ApiParam("编报期间ID")
    private Long reportPeriodId;
    /**
     * 编报主体ID
     */
    @ApiParam("编报主体ID")
    private Long reportOrgId;

    /**
     * 编报主体
     */
    @ApiParam("编报主体")
    private List<Long> reportOrgIds;

    /**
     * 币别ID
     */
    @ApiParam("币别ID")
    private Long currencyId;

    /**
     * 计划科目ID
     */
    @ApiParam("计划科目ID")
    private Long subjectId;

    /**
     * 公司ID
     */
    @ApiParam("公司ID")
    private Long companyId;

    /**
     * 结算方式ID
     */
    @ApiParam("结算方式ID")
    private Long settleTypeId;

    /**
     * 主维度数据分录期间ID
     */
    @ApiParam("主维度数据分录期间ID")
    private Long entryPeriodId;
    
    /**
     * The field name starts with a capital letter, unlike the others, and setMetricMembers assigns
     * it without this because its lowercase parameter differs only by case. The list is stored and
     * returned as the same reference rather than a copy, so a caller's changes to it show up in
     * this object.
     */
    @ApiParam("度量值列表")
    private List<MetricMember> MetricMembers;

    /**
     * All six amount fields are BigDecimal and start as null, not zero, so code that sums or
     * compares them has to handle an unset amount.
     */
    @ApiParam("上报计划额度")
    private BigDecimal reportPlanAmt;
    @ApiParam("原始计划额度(核定额度)")
    private BigDecimal originalPlanAmt;
    @ApiParam("计划参考值")
    private BigDecimal planReferenceAmt;
    @ApiParam("抵消金额")
    private BigDecimal offsetAmt;
    @ApiParam("实际数")
    private BigDecimal actAmt;
    @ApiParam("预占数")
    private BigDecimal lockAmt;
    
    /**
     * Typed as the ReportStatus enum, so it holds only one of its constants or null.
     */
    @ApiParam("报表状态")
    private ReportStatus reportStatus;

    /**
     * Boxed so it can be null before setEffectFlag runs; the setter takes a primitive boolean, so
     * once set the field is never null again.
     */
    @ApiParam("生效状态")
    private Boolean effectFlag;
    
    public Long getReportId() {
		return reportId;
	}

	public void setReportId(Long reportId) {
		this.reportId = reportId;
	}

	public Long getReportDataId() {
		return reportDataId;
	}

	public void setReportDataId(Long reportDataId) {
		this.reportDataId = reportDataId;
	}

	public Long getSystemId() {
		return systemId;
	}

	public void setSystemId(Long systemId) {
		this.systemId = systemId;
	}

	public Long getTemplateId() {
		return templateId;
	}

	public void setTemplateId(Long templateId) {
		this.templateId = templateId;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public Long getReportPeriodId() {
		return reportPeriodId;
	}

	public void setReportPeriodId(Long reportPeriodId) {
		this.reportPeriodId = reportPeriodId;
	}

	public Long getReportOrgId() {
		return reportOrgId;
	}

	public void setReportOrgId(Long reportOrgId) {
		this.reportOrgId = reportOrgId;
	}

	public List<Long> getReportOrgIds() {
		return reportOrgIds;
	}

	public void setReportOrgIds(List<Long> reportOrgIds) {
		this.reportOrgIds = reportOrgIds;
	}

	public Long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}

	public Long getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(Long subjectId) {
		this.subjectId = subjectId;
	}

	public Long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	public Long getSettleTypeId() {
		return settleTypeId;
	}

	public void setSettleTypeId(Long settleTypeId) {
		this.settleTypeId = settleTypeId;
	}

	public Long getEntryPeriodId() {
		return entryPeriodId;
	}

	public void setEntryPeriodId(Long entryPeriodId) {
		this.entryPeriodId = entryPeriodId;
	}

	public List<MetricMember> getMetricMembers() {
		return MetricMembers;
	}

	public void setMetricMembers(List<MetricMember> metricMembers) {
		MetricMembers = metricMembers;
	}

	/**
	 * A different type from ReportDataBatchSaveObject.MetricMember despite the same simple name,
	 * so imports must name the outer class. It identifies a metric by id, number and name, keeps
	 * metrictype as a free String rather than an enum, and carries planAmt as its only amount.
	 */
	@ApiModel
	public static class MetricMember implements Serializable {
		@ApiParam("ID")
		private Long id;
		@ApiParam("编码 ")
		private String number;
		@ApiParam("名称")
		private String name;
		@ApiParam("类型")
		private String metrictype;
		@ApiParam("计划数")
		private BigDecimal planAmt;
		
		public Long getId() {
			return id;
		}
		public void setId(Long id) {
			this.id = id;
		}
		public String getNumber() {
			return number;
		}
		public void setNumber(String number) {
			this.number = number;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getMetrictype() {
			return metrictype;
		}
		public void setMetrictype(String metrictype) {
			this.metrictype = metrictype;
		}
		public BigDecimal getPlanAmt() {
			return planAmt;
		}
		public void setPlanAmt(BigDecimal planAmt) {
			this.planAmt = planAmt;
		}
	}
	
	public BigDecimal getReportPlanAmt() {
		return reportPlanAmt;
	}

	public void setReportPlanAmt(BigDecimal reportPlanAmt) {
		this.reportPlanAmt = reportPlanAmt;
	}

	public BigDecimal getOriginalPlanAmt() {
		return originalPlanAmt;
	}

	public void setOriginalPlanAmt(BigDecimal originalPlanAmt) {
		this.originalPlanAmt = originalPlanAmt;
	}

	public BigDecimal getPlanReferenceAmt() {
		return planReferenceAmt;
	}

	public void setPlanReferenceAmt(BigDecimal planReferenceAmt) {
		this.planReferenceAmt = planReferenceAmt;
	}

	public BigDecimal getOffsetAmt() {
		return offsetAmt;
	}

	public void setOffsetAmt(BigDecimal offsetAmt) {
		this.offsetAmt = offsetAmt;
	}

	public BigDecimal getActAmt() {
		return actAmt;
	}

	public void setActAmt(BigDecimal actAmt) {
		this.actAmt = actAmt;
	}

	public BigDecimal getLockAmt() {
		return lockAmt;
	}

	public void setLockAmt(BigDecimal lockAmt) {
		this.lockAmt = lockAmt;
	}

	public ReportStatus getReportStatus() {
		return reportStatus;
	}

	public void setReportStatus(ReportStatus reportStatus) {
		this.reportStatus = reportStatus;
	}

	/**
	 * Returns the boxed field, which is null until setEffectFlag runs; unboxing that null in a
	 * condition throws a NullPointerException.
	 */
	public Boolean isEffectFlag() {
		return effectFlag;
	}

	/**
	 * A null Boolean passed here throws a NullPointerException when it is unboxed at the call.
	 */
	public void setEffectFlag(boolean effectFlag) {
		this.effectFlag = effectFlag;
	}
}
