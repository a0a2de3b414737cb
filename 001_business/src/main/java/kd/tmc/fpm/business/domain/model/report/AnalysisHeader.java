/*
 * Serializable bean that carries the query parameters of an analysis report: report types,
 * periods, organisations, subjects, currencies, companies, custom dimensions, metrics, status
 * filters and exchange-rate settings. The collections for periods, organisations, subjects,
 * currencies, companies, settlement methods and custom dimensions start empty, and the constructor
 * creates reportTypeIdList, so callers can add to these without a null check. The other lists,
 * maps, dimensions and ids stay null until they are set. Getters return the stored objects
 * themselves, so changing a returned list changes the header.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.enums.BillState;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;

/**
 * 分析报表的参数 Bean
 */
public class AnalysisHeader implements Serializable {
    /**
     * Fixed id for Java serialization; if it changes, headers serialized earlier fail to
     * deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Only stored and returned here; null until setBodySystemId is called.
     */
    private Long bodySystemId;
    // 维度类型
    private String dimType;
    // 报表类型
    private Long reportTypeId;

    /**
     * List form of the report type filter; it is kept apart from reportTypeId, and neither setter
     * updates the other.
     */
    private List<Long> reportTypeIdList;
    // 期间
    private List<Long> periodId = new ArrayList<>(16);
    // 包含明细报表类型
    private boolean containDetailReportType;
    // 组织维度
    private List<Long> org = new ArrayList<>(16);
    // 流向
    private String flow;
    // 科目维度
    private List<Long> subjects = new ArrayList<>(16);
    // 原币
    private List<Long> currency = new ArrayList<>(16);
    // 报表币种
    private Long reportCurrency;
    /**
     * Held next to reportCurrency and set separately; nothing in this bean derives one from the
     * other.
     */
    private Long disReportCurrency;
    // 内部往来公司
    private List<Long> company = new ArrayList<>(16);
    // 结算方式
    private List<Long> settlementMethod = new ArrayList<>(16);
    // 自定义维度列表
    private Map<String, List<Long>> customDimension = new HashMap<>(8);

    // 是否显示币种
    private boolean displaycurrency;

    /**
     * Held as a String, unlike the Long ids around it; only stored and returned.
     */
    private String plannversion;

    // 内部往来传递状态
    private String internalOffsetState;

    /**
     * Like reportSumRecordId and sumReportOrg below, only stored and returned here; all three stay
     * null until set.
     */
    private Long reportSumId;

    /**
     * Null until set; this bean picks no default report type.
     */
    private AnalysisReportType analysisReportType;

    private Long analysisTemplateId;

    // 是否来源于多维信息报表
    private Boolean fromMultiDim;

    private Long reportSumRecordId;

    private Long sumReportOrg;

    /**
     * Unlike the filter lists above it, this list starts null, so getFundPositionAcctIds returns
     * null until a list is set.
     */
    private List<Long> fundPositionAcctIds;

    /**
     * Null until set; no default unit is chosen here.
     */
    private AmountUnit amountUnit;

    /**
     * Paired with exchangeRateDate below; both are only held here and stay null until set.
     */
    private Long exchangeRateTableId;
    // 取价日期
    private Date exchangeRateDate;
    // 科目维度
    private Dimension accountDim;
    // 科目维度属性映射
    private Map<Long, Long> accountDimMap;

    // 金额维度
    private Dimension amtDim;
    // 金额维度属性映射, k：金额维度类型；v：维度类型的值
    private Map<String, Long> amtDimMap;

    // 指标列表
    private List<Long> metricIds;
    // 指标成员列表
    private List<MetricMember> metricMember;

    // 审批状态
    private List<ReportStatus> reportStatusList;

    // 单据状态
    private List<BillState> billStateList;

    /**
     * Only reportTypeIdList is created here, with capacity 10; the other prefilled collections
     * come from field initializers, which run before this body.
     */
    public AnalysisHeader() {
        this.reportTypeIdList = new ArrayList<>(10);
    }

    /**
     * Approval-status filter; nothing creates it, so it is null until set and callers check for
     * null before iterating.
     */
    public List<ReportStatus> getReportStatusList() {
        return reportStatusList;
    }

    public void setReportStatusList(List<ReportStatus> reportStatusList) {
        this.reportStatusList = reportStatusList;
    }

    public List<BillState> getBillStateList() {
        return billStateList;
    }

    public void setBillStateList(List<BillState> billStateList) {
        this.billStateList = billStateList;
    }

    public List<Long> getReportTypeIdList() {
        return reportTypeIdList;
    }

    /**
     * Replacing the list drops the one made in the constructor; null is stored as given.
     */
    public void setReportTypeIdList(List<Long> reportTypeIdList) {
        this.reportTypeIdList = reportTypeIdList;
    }

    public Long getAnalysisTemplateId() {
        return analysisTemplateId;
    }

    public void setAnalysisTemplateId(Long analysisTemplateId) {
        this.analysisTemplateId = analysisTemplateId;
    }

    /**
     * Starts null, unlike the prefilled filter lists. The member objects are held separately in
     * metricMember, and neither is derived from the other.
     */
    public List<Long> getMetricIds() {
        return metricIds;
    }

    public void setMetricIds(List<Long> metricIds) {
        this.metricIds = metricIds;
    }

    public List<MetricMember> getMetricMember() {
        return metricMember;
    }

    public void setMetricMember(List<MetricMember> metricMember) {
        this.metricMember = metricMember;
    }

    public Long getBodySystemId() {
        return bodySystemId;
    }

    public void setBodySystemId(Long bodySystemId) {
        this.bodySystemId = bodySystemId;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public List<Long> getPeriodId() {
        return periodId;
    }

    /**
     * Replaces the default empty list; if null is passed, getPeriodId returns null and callers
     * that add to it throw NullPointerException.
     */
    public void setPeriodId(List<Long> periodId) {
        this.periodId = periodId;
    }

    /**
     * Primitive field, false until set by the caller. AnalysisReport.isContainDetailReportType
     * instead derives its value from the report period type.
     */
    public boolean isContainDetailReportType() {
        return containDetailReportType;
    }

    public void setContainDetailReportType(boolean containDetailReportType) {
        this.containDetailReportType = containDetailReportType;
    }

    /**
     * Returns the live list, so adding to it changes this header's organisation filter.
     */
    public List<Long> getOrg() {
        return org;
    }

    public void setOrg(List<Long> org) {
        this.org = org;
    }

    public String getFlow() {
        return flow;
    }

    public void setFlow(String flow) {
        this.flow = flow;
    }

    public List<Long> getSubjects() {
        return subjects;
    }

    public void setSubjects(List<Long> subjects) {
        this.subjects = subjects;
    }

    public List<Long> getCurrency() {
        return currency;
    }

    public void setCurrency(List<Long> currency) {
        this.currency = currency;
    }

    public Long getReportCurrency() {
        return reportCurrency;
    }

    public void setReportCurrency(Long reportCurrency) {
        this.reportCurrency = reportCurrency;
    }

    public Long getDisReportCurrency() {
        return disReportCurrency;
    }

    public void setDisReportCurrency(Long disReportCurrency) {
        this.disReportCurrency = disReportCurrency;
    }

    public List<Long> getCompany() {
        return company;
    }

    public void setCompany(List<Long> company) {
        this.company = company;
    }

    public List<Long> getSettlementMethod() {
        return settlementMethod;
    }

    public void setSettlementMethod(List<Long> settlementMethod) {
        this.settlementMethod = settlementMethod;
    }

    /**
     * Primitive boolean, so it reads false until set to true.
     */
    public boolean isDisplaycurrency() {
        return displaycurrency;
    }

    public void setDisplaycurrency(boolean displaycurrency) {
        this.displaycurrency = displaycurrency;
    }

    public String getPlannversion() {
        return plannversion;
    }

    public void setPlannversion(String plannversion) {
        this.plannversion = plannversion;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public Long getExchangeRateTableId() {
        return exchangeRateTableId;
    }

    public void setExchangeRateTableId(Long exchangeRateTableId) {
        this.exchangeRateTableId = exchangeRateTableId;
    }

    /**
     * Returns the stored Date itself; java.util.Date is mutable, so changing the returned object
     * changes the header.
     */
    public Date getExchangeRateDate() {
        return exchangeRateDate;
    }

    public void setExchangeRateDate(Date exchangeRateDate) {
        this.exchangeRateDate = exchangeRateDate;
    }

    public List<Long> getFundPositionAcctIds() {
        return fundPositionAcctIds;
    }

    public void setFundPositionAcctIds(List<Long> fundPositionAcctIds) {
        this.fundPositionAcctIds = fundPositionAcctIds;
    }

    public Dimension getAccountDim() {
        return accountDim;
    }

    public void setAccountDim(Dimension accountDim) {
        this.accountDim = accountDim;
    }

    /**
     * Returns the stored map or null; nothing in this bean fills it from accountDim.
     */
    public Map<Long, Long> getAccountDimMap() {
        return accountDimMap;
    }

    public void setAccountDimMap(Map<Long, Long> accountDimMap) {
        this.accountDimMap = accountDimMap;
    }

    public Dimension getAmtDim() {
        return amtDim;
    }

    public void setAmtDim(Dimension amtDim) {
        this.amtDim = amtDim;
    }

    public Map<String, Long> getAmtDimMap() {
        return amtDimMap;
    }

    public void setAmtDimMap(Map<String, Long> amtDimMap) {
        this.amtDimMap = amtDimMap;
    }

    /**
     * Static accessor for the serialization id; it returns 1 whatever the instance.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public String getInternalOffsetState() {
        return internalOffsetState;
    }

    public void setInternalOffsetState(String internalOffsetState) {
        this.internalOffsetState = internalOffsetState;
    }

    public Long getReportSumId() {
        return reportSumId;
    }

    public void setReportSumId(Long reportSumId) {
        this.reportSumId = reportSumId;
    }

    public Long getSumReportOrg() {
        return sumReportOrg;
    }

    public void setSumReportOrg(Long sumReportOrg) {
        this.sumReportOrg = sumReportOrg;
    }

    /**
     * Map of custom dimension filters keyed by a String, each holding member id lists; the default
     * is an empty HashMap with capacity 8.
     */
    public Map<String, List<Long>> getCustomDimension() {
        return customDimension;
    }

    public void setCustomDimension(Map<String, List<Long>> customDimension) {
        this.customDimension = customDimension;
    }

    public Long getReportSumRecordId() {
        return reportSumRecordId;
    }

    public void setReportSumRecordId(Long reportSumRecordId) {
        this.reportSumRecordId = reportSumRecordId;
    }

    /**
     * Boolean wrapper with three states: null until set, then true or false. Unboxing it to
     * boolean while it is null throws NullPointerException.
     */
    public Boolean getFromMultiDim() {
        return fromMultiDim;
    }

    public void setFromMultiDim(Boolean fromMultiDim) {
        this.fromMultiDim = fromMultiDim;
    }

    public AnalysisReportType getAnalysisReportType() {
        return analysisReportType;
    }

    public void setAnalysisReportType(AnalysisReportType analysisReportType) {
        this.analysisReportType = analysisReportType;
    }

    /**
     * Includes every instance field except reportTypeIdList, analysisTemplateId, reportStatusList
     * and billStateList, so those never show in output built from it; nested lists, maps and
     * dimensions print through their own toString.
     */
    @Override
    public String toString() {
        return "AnalysisHeader{" +
                "bodySystemId=" + bodySystemId +
                ", dimType='" + dimType + '\'' +
                ", reportTypeId=" + reportTypeId +
                ", periodId=" + periodId +
                ", containDetailReportType=" + containDetailReportType +
                ", org=" + org +
                ", flow='" + flow + '\'' +
                ", subjects=" + subjects +
                ", currency=" + currency +
                ", reportCurrency=" + reportCurrency +
                ", disReportCurrency=" + disReportCurrency +
                ", company=" + company +
                ", settlementMethod=" + settlementMethod +
                ", customDimension=" + customDimension +
                ", displaycurrency=" + displaycurrency +
                ", plannversion='" + plannversion + '\'' +
                ", internalOffsetState='" + internalOffsetState + '\'' +
                ", reportSumId=" + reportSumId +
                ", analysisReportType=" + analysisReportType +
                ", fromMultiDim=" + fromMultiDim +
                ", reportSumRecordId=" + reportSumRecordId +
                ", sumReportOrg=" + sumReportOrg +
                ", fundPositionAcctIds=" + fundPositionAcctIds +
                ", amountUnit=" + amountUnit +
                ", exchangeRateTableId=" + exchangeRateTableId +
                ", exchangeRateDate=" + exchangeRateDate +
                ", accountDim=" + accountDim +
                ", accountDimMap=" + accountDimMap +
                ", amtDim=" + amtDim +
                ", amtDimMap=" + amtDimMap +
                ", metricIds=" + metricIds +
                ", metricMember=" + metricMember +
                '}';
    }
}
