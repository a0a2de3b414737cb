/*
 * Holds the outcome of checking one verify rule on a report, as a mutable, serializable bean. It
 * records whether the check passed, a result text, the rule id and its effect, the two BigDecimal
 * sides that were evaluated, report and organisation names, and lists of dimension member ids
 * grouped by dimension. Values arrive only through setters; nothing is derived or validated here.
 * The two Boolean flags have the same names and types as the pair on ReportRuleCheckDTO.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.ReportVerifyCheckEffectEnum;

public class ReportVerifyRuleNotifyDTO
  implements Serializable {
  /**
   * Declared as a boxed Boolean but read and written through primitive boolean methods. It
   * therefore starts null, and isPass throws NullPointerException until setPass has run at least
   * once.
   */
  private Boolean pass;
  private String checkResult;
  private Long ruleId;
  private ReportVerifyCheckEffectEnum checkEffect;
  /**
   * The left and right results are kept separately and exactly as set. This class never compares
   * them, so any relation between them and pass comes from the caller.
   */
  private BigDecimal leftExpressResult;
  private BigDecimal rightExpressResult;
  private String reportName;
  private String reportNumber;
  /**
   * Each dimension list is stored by reference without copying. A null list and an empty list stay
   * distinct, so readers have to check for both.
   */
  private List<Long> reportOrgDimensionId;
  private List<Long> currencyDimensionId;
  private List<Long> subjectDimensionId;
  private List<Long> periodDimensionId;
  private List<Long> settlementTypeDimensionId;
  private List<Long> companyDimensionId;
  private String orgName;
  private String periodName;
  /**
   * Boxed Boolean flags: null, true and false are all possible, and unboxing an unset one throws
   * NullPointerException.
   */
  private Boolean fromCommit;
  private Boolean batchCommit;

  public String getCheckResult() {
    return this.checkResult;
  }

  public void setCheckResult(String checkResult) {
    this.checkResult = checkResult;
  }

  public ReportVerifyCheckEffectEnum getCheckEffect() {
    return this.checkEffect;
  }

  public void setCheckEffect(ReportVerifyCheckEffectEnum checkEffect) {
    this.checkEffect = checkEffect;
  }

  public BigDecimal getLeftExpressResult() {
    return this.leftExpressResult;
  }

  public void setLeftExpressResult(BigDecimal leftExpressResult) {
    this.leftExpressResult = (leftExpressResult);
  }

  public BigDecimal getRightExpressResult() {
    return this.rightExpressResult;
  }

  public void setRightExpressResult(BigDecimal rightExpressResult) {
    this.rightExpressResult = (rightExpressResult);
  }

  public Long getRuleId() {
    return this.ruleId;
  }

  public void setRuleId(Long ruleId) {
    this.ruleId = (ruleId);
  }

  public List<Long> getReportOrgDimensionId() {
    return this.reportOrgDimensionId;
  }

  public void setReportOrgDimensionId(List<Long> reportOrgDimensionId) {
    this.reportOrgDimensionId = reportOrgDimensionId;
  }

  public List<Long> getCurrencyDimensionId() {
    return this.currencyDimensionId;
  }

  public void setCurrencyDimensionId(List<Long> currencyDimensionId) {
    this.currencyDimensionId = currencyDimensionId;
  }

  public List<Long> getSubjectDimensionId() {
    return this.subjectDimensionId;
  }

  public void setSubjectDimensionId(List<Long> subjectDimensionId) {
    this.subjectDimensionId = subjectDimensionId;
  }

  public List<Long> getPeriodDimensionId() {
    return this.periodDimensionId;
  }

  public void setPeriodDimensionId(List<Long> periodDimensionId) {
    this.periodDimensionId = periodDimensionId;
  }

  public List<Long> getSettlementTypeDimensionId() {
    return this.settlementTypeDimensionId;
  }

  public void setSettlementTypeDimensionId(List<Long> settlementTypeDimensionId) {
    this.settlementTypeDimensionId = settlementTypeDimensionId;
  }

  public List<Long> getCompanyDimensionId() {
    return this.companyDimensionId;
  }

  public void setCompanyDimensionId(List<Long> companyDimensionId) {
    this.companyDimensionId = companyDimensionId;
  }

  public String getOrgName() {
    return this.orgName;
  }

  public void setOrgName(String orgName) {
    this.orgName = (orgName);
  }

  public String getPeriodName() {
    return this.periodName;
  }

  public void setPeriodName(String periodName) {
    this.periodName = (periodName);
  }

  public Boolean getFromCommit() {
    return this.fromCommit;
  }

  public void setFromCommit(Boolean fromCommit) {
    this.fromCommit = fromCommit;
  }

  /**
   * Returns a primitive, so an unset result cannot be reported as such; it throws instead of
   * returning false.
   */
  public boolean isPass() {
    return this.pass;
  }

  /**
   * Autoboxes into the Boolean field, so once this has been called the field is no longer null.
   */
  public void setPass(boolean pass) {
    this.pass = pass;
  }

  public String getReportName() {
    return this.reportName;
  }

  public void setReportName(String reportName) {
    this.reportName = reportName;
  }

  public String getReportNumber() {
    return this.reportNumber;
  }

  public void setReportNumber(String reportNumber) {
    this.reportNumber = reportNumber;
  }

  public Boolean getBatchCommit() {
    return this.batchCommit;
  }

  public void setBatchCommit(Boolean batchCommit) {
    this.batchCommit = batchCommit;
  }
}
