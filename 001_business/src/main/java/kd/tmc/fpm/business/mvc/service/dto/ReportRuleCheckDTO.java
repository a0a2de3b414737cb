/*
 * Carries the inputs of one report rule check as a mutable, serializable bean: ids and display
 * names of an organisation, report period, report and record, a data source with its type, the
 * verify rules to apply, a template type, a plan system, a number and two Boolean flags. It has no
 * logic. A caller fills it through setters, and readers take the values back through getters.
 * Every field starts null and stays null until it is set, so readers must handle absent values.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.ReportDataSourceType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportVerifyRule;

public class ReportRuleCheckDTO
  implements Serializable {
  private Long orgId;
  private Long reportPeriodId;
  private Long reportId;
  private Long recordId;
  private ReportDataSource dataSource;
  /**
   * The list is stored by reference, not copied, so later changes the caller makes to it show
   * through getVerifyRules, and the reverse is also true.
   */
  private List<ReportVerifyRule> verifyRules;
  private ReportDataSourceType dataSourceType;
  private String orgName;
  private String reportPeriodName;
  private Long reportTypeId;
  /**
   * Kept as a raw string; nothing here parses or checks it, so malformed content only surfaces
   * where the string is read.
   */
  private String reportManagerJson;
  private String templateType;
  private FundPlanSystem system;
  private String number;
  /**
   * A boxed Boolean has three states: true, false, and null when unset. Unboxing null in a
   * condition throws NullPointerException, so Boolean.TRUE.equals is the null-tolerant way to read
   * it.
   */
  private Boolean fromCommit;
  /**
   * The same three-state rule applies here as for fromCommit, and nothing ties the two flags
   * together.
   */
  private Boolean batchCommit;

  public Long getOrgId() {
    return this.orgId;
  }

  public void setOrgId(Long orgId) {
    this.orgId = (orgId);
  }

  public String getOrgName() {
    return this.orgName;
  }

  public void setOrgName(String orgName) {
    this.orgName = orgName;
  }

  public Long getReportPeriodId() {
    return this.reportPeriodId;
  }

  public void setReportPeriodId(Long reportPeriodId) {
    this.reportPeriodId = (reportPeriodId);
  }

  public ReportDataSource getDataSource() {
    return this.dataSource;
  }

  public void setDataSource(ReportDataSource dataSource) {
    this.dataSource = (dataSource);
  }

  public List<ReportVerifyRule> getVerifyRules() {
    return this.verifyRules;
  }

  public void setVerifyRules(List<ReportVerifyRule> verifyRules) {
    this.verifyRules = verifyRules;
  }

  public String getReportPeriodName() {
    return this.reportPeriodName;
  }

  public void setReportPeriodName(String reportPeriodName) {
    this.reportPeriodName = reportPeriodName;
  }

  public Long getReportId() {
    return this.reportId;
  }

  public void setReportId(Long reportId) {
    this.reportId = (reportId);
  }

  public ReportDataSourceType getDataSourceType() {
    return this.dataSourceType;
  }

  public void setDataSourceType(ReportDataSourceType dataSourceType) {
    this.dataSourceType = (dataSourceType);
  }

  public Long getReportTypeId() {
    return this.reportTypeId;
  }

  public void setReportTypeId(Long reportTypeId) {
    this.reportTypeId = (reportTypeId);
  }

  public String getReportManagerJson() {
    return this.reportManagerJson;
  }

  public void setReportManagerJson(String reportManagerJson) {
    this.reportManagerJson = (reportManagerJson);
  }

  public Long getRecordId() {
    return this.recordId;
  }

  public void setRecordId(Long recordId) {
    this.recordId = recordId;
  }

  public String getTemplateType() {
    return this.templateType;
  }

  public void setTemplateType(String templateType) {
    this.templateType = templateType;
  }

  public FundPlanSystem getSystem() {
    return this.system;
  }

  public void setSystem(FundPlanSystem system) {
    this.system = system;
  }

  public String getNumber() {
    return this.number;
  }

  public void setNumber(String number) {
    this.number = number;
  }

  public Boolean getFromCommit() {
    return this.fromCommit;
  }

  public void setFromCommit(Boolean fromCommit) {
    this.fromCommit = fromCommit;
  }

  public Boolean getBatchCommit() {
    return this.batchCommit;
  }

  public void setBatchCommit(Boolean batchCommit) {
    this.batchCommit = batchCommit;
  }
}
