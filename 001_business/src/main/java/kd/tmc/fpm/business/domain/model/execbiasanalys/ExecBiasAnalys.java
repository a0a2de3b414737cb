/*
 * Serializable holder for one execution bias analysis: the report under analysis and its summary
 * plan reports, identity and naming fields, declaration and exchange-rate dates, an exchange-rate
 * map, status values, source bill data, the amount unit and the creator. Every method is a getter
 * or setter that reads or assigns a field directly, with no validation, defaults or derived
 * values, so every field stays null until it is set. Setters keep the caller's list and map
 * objects rather than copies, so later changes to them show through the getters.
 */
package kd.tmc.fpm.business.domain.model.execbiasanalys;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.ReportPlanChangeStatus;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.SourceBillType;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;

/**
 * Java serialization of an instance also writes the report, the summary report list, the
 * exchange-rate map and the enum fields, so whatever objects are stored there must be serializable
 * for it to succeed. The report field is protected, so subclasses and classes in this package can
 * read and assign it without the setter.
 */
public class ExecBiasAnalys implements Serializable {
    private final static long serialVersionUID = 1L;

    /*分析组织对象*/
    protected Report report;

    /*分析组织下的报表对象*/
    private List<SumPlanReport> sumPlanReportList;
    /**
     * 主键
     */
    private Long id;
    /**
     * 系统id
     */
    private Long systemId;
    /**
     * 名称
     */
    private String name;
    /**
     * 编码
     */
    private String number;
    /**
     * 申报开始日期
     */
    private Date declareStartDate;
    /**
     * 申报截至日期
     */
    private Date declareEndDate;
    /**
     * 汇率表id
     */
    private Long exrateTableId;
    /**
     * 汇率取值日期
     */
    private Date exchangeRateDate;
    /**
     * 汇率Map
     */
    private Map<Object, BigDecimal> exchangeRateMap;

    /**
     * 报表处理状态
     */
    private ReportProcessStatus processStatus;
    /**
     * 报表状态
     */
    private ReportStatus reportStatus;

    /**
     * 数据存储ID
     */
    private Long attachId;

    /**
     * 方案来源单据类型
     */
    private SourceBillType sourceBillType;
    /**
     * 分析组织
     */
    private Long reportOrgId;
    /**
     * 执行分析类型
     */
    private Long reportTypeId;
    /**
     * 期间
     */
    private Long reportPeriodId;
    /**
     * 原单id
     */
    private Long sourcebill;

    /**
     * 报表追溯值
     */
    private List<Long> originalReportIdList;

    /**
     * 金额单位
     */
    private AmountUnit amountUnit;

    /**
     * 备注
     */
    private String remark;

    /**
     * 方案变更状态
     */
    private ReportPlanChangeStatus changeStatus;

    /**
     * 创建人
     */
    private Long creatorId;

    public Report getReport() {
        return report;
    }

    /**
     * Stores the given report as is; nothing here ties it to reportOrgId or the other id fields.
     */
    public void setReport(Report report) {
        this.report = report;
    }

    public List<SumPlanReport> getSumPlanReportList() {
        return sumPlanReportList;
    }

    /**
     * Keeps the caller's list object itself, so adding to that list afterwards changes what
     * getSumPlanReportList returns.
     */
    public void setSumPlanReportList(List<SumPlanReport> sumPlanReportList) {
        this.sumPlanReportList = sumPlanReportList;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Date getDeclareStartDate() {
        return declareStartDate;
    }

    /**
     * The start and end dates are set independently, and nothing here checks that the start lies
     * before the end.
     */
    public void setDeclareStartDate(Date declareStartDate) {
        this.declareStartDate = declareStartDate;
    }

    public Date getDeclareEndDate() {
        return declareEndDate;
    }

    public void setDeclareEndDate(Date declareEndDate) {
        this.declareEndDate = declareEndDate;
    }

    public Long getExrateTableId() {
        return exrateTableId;
    }

    public void setExrateTableId(Long exrateTableId) {
        this.exrateTableId = exrateTableId;
    }

    public Date getExchangeRateDate() {
        return exchangeRateDate;
    }

    public void setExchangeRateDate(Date exchangeRateDate) {
        this.exchangeRateDate = exchangeRateDate;
    }

    /**
     * Returns the stored map itself, or null if none was set. Its keys are typed only as Object,
     * so lookups must use keys of the same class and equality as those the map was filled with.
     */
    public Map<Object, BigDecimal> getExchangeRateMap() {
        return exchangeRateMap;
    }

    public void setExchangeRateMap(Map<Object, BigDecimal> exchangeRateMap) {
        this.exchangeRateMap = exchangeRateMap;
    }

    /**
     * The process status and the report status are separate fields, and setting one leaves the
     * other unchanged.
     */
    public ReportProcessStatus getProcessStatus() {
        return processStatus;
    }

    public void setProcessStatus(ReportProcessStatus processStatus) {
        this.processStatus = processStatus;
    }

    public ReportStatus getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(ReportStatus reportStatus) {
        this.reportStatus = reportStatus;
    }

    public Long getAttachId() {
        return attachId;
    }

    public void setAttachId(Long attachId) {
        this.attachId = attachId;
    }

    public SourceBillType getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(SourceBillType sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    /**
     * Only the id is kept; the organisation, type and period are held as plain Long values, not as
     * objects.
     */
    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public Long getSourcebill() {
        return sourcebill;
    }

    public void setSourcebill(Long sourcebill) {
        this.sourcebill = sourcebill;
    }

    public List<Long> getOriginalReportIdList() {
        return originalReportIdList;
    }

    /**
     * Stores the list of original report ids as given, so null and an empty list stay distinct
     * values.
     */
    public void setOriginalReportIdList(List<Long> originalReportIdList) {
        this.originalReportIdList = originalReportIdList;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public ReportPlanChangeStatus getChangeStatus() {
        return changeStatus;
    }

    public void setChangeStatus(ReportPlanChangeStatus changeStatus) {
        this.changeStatus = changeStatus;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }
}
