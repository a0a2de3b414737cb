/*
 * Holds the state of one internal offset run as a mutable bean. It records which rule and rule
 * entry were applied, and the summary record, system, organization, report type and period the run
 * belongs to. It also keeps the exchange-rate and currency settings, bill number and status, audit
 * fields, and the detail rows and per-round totals produced. Every accessor reads or writes its
 * field directly, with no checks or defaults, so unset fields stay null. List getters hand back
 * the very list that was stored, so a caller who edits it changes this record. The two deprecated
 * BigDecimal totals sit beside innerCancleTotals, whose InnerCancleTotal entries carry the same
 * offset and difference amounts per batch and round.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DiffProcessModeType;
import kd.tmc.fpm.business.domain.enums.SumPlanSumType;

/**
 * @description 内部抵销过程记录
 */
public class InnerCancelRecord implements Serializable {


    /**
     * Stays null until setId is called; no constructor or default fills it.
     */
    private Long id;
    /**
     * 0
     * 抵销规则
     */
    private Long cancelRuleId;
    /**
     * 0
     * 抵销规则条目
     */
    private Long cancelRuleEntryId;

    /**
     * Display name of the rule entry, kept next to cancelRuleEntryId; nothing in this class keeps
     * the name and the id in step.
     */
    private String cancelRuleEntryName;

    /**
     * 1
     * 汇总记录
     */
    private Long sumPlanRecordId;
    /**
     * 1
     * 系统方案
     */
    private Long systemId;
    /**
     * 1
     * 汇总类型
     */
    private SumPlanSumType sumPlanSumType;
    /**
     * 0
     * 过程记录明细
     */
    private List<InnerCancelDetail> cancelDetailList;
    /**
     * 1
     * 所有方案的抵销金额合计差额
     */
    private List<InnerCancleTotal> innerCancleTotals;
    /**
     * 1
     * 组织方案
     */
    private Long orgReportTypeId;
    /**
     * Organization id, stored independently of orgReportTypeId and orgReportPeriod; setting one
     * never updates the others.
     */
    private Long orgId;
    /**
     * 1
     * 汇率表
     */
    private Long exchangeRateTableId;
    /**
     * 1
     * 日期
     */
    private Date rateDate;
    /**
     * 1
     * 单位
     */
    private AmountUnit amountUnit;
    /**
     * 1
     * 备注
     */
    private String remark;

    /**
     * 1
     * 期间
     */
    private Long orgReportPeriod;

    /**
     * 0
     * 币别成员id，多币别时存
     */
    private String currencyMap;

    /**
     * 差异处理方式
     */
    private DiffProcessModeType diffProcessModeType;

    /**
     * 币别id 0
     */
    private Long currencyId;

    /**
     * 0 币别
     */
    private Long currency;
    /**
     * 0 []:section:baseData:SettleType
     */
    private List<Long> settleTypeId;

    /**
     * 单据状态
     */
    private String billStatus;
    /**
     * 单据编号
     */
    private String billNo;

    /**
     * 所有方案的抵销金额合计
     * @deprecated
     */
    @Deprecated
    private BigDecimal sumCancelAmount;

    /**
     * 所有方案的抵销金额合计差额
     * @deprecated
     */
    @Deprecated
    private BigDecimal sumDiffAmount;

    /**
     * 抵销金额期间
     */
    private Long cancelPeriod;
    /**
     * 其他可选维度
     */
    private List<Long> otherOptionalDimList;
    /**
     * 其他可选维度1
     */
    private List<Long> otherOptionalDim1List;
    /**
     * 其他可选维度2
     */
    private List<Long> otherOptionalDim2List;



    /**
     * cancelPeriod is a separate value from orgReportPeriod, and nothing here copies one into the
     * other, so callers must set both when both are needed.
     */
    public Long getCancelPeriod() {
        return cancelPeriod;
    }

    public void setCancelPeriod(Long cancelPeriod) {
        this.cancelPeriod = cancelPeriod;
    }

    /**
     * 在拆开后不能被使用
     */
    @Deprecated
    public BigDecimal getSumCancelAmount() {
        // Only one value fits here, while innerCancleTotals can hold one InnerCancleTotal per
        // batch and round, so once amounts are split this single field cannot represent them.
        return sumCancelAmount;
    }

    /**
     * 在拆开后不能被使用
     */
    @Deprecated
    public void setSumCancelAmount(BigDecimal sumCancelAmount) {
        this.sumCancelAmount = sumCancelAmount;
    }

    /**
     * 在拆开后不能被使用
     */
    @Deprecated
    public BigDecimal getSumDiffAmount() {
        // Like sumCancelAmount, one difference cannot stand for several rounds; each
        // InnerCancleTotal carries its own sumDiffAmount together with a diffDirection.
        return sumDiffAmount;
    }

    /**
     * 在拆开后不能被使用
     */
    @Deprecated
    public void setSumDiffAmount(BigDecimal sumDiffAmount) {
        this.sumDiffAmount = sumDiffAmount;
    }

    public String getCancelRuleEntryName() {
        return cancelRuleEntryName;
    }

    public void setCancelRuleEntryName(String cancelRuleEntryName) {
        this.cancelRuleEntryName = cancelRuleEntryName;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }


    public DiffProcessModeType getDiffProcessModeType() {
        return diffProcessModeType;
    }

    public void setDiffProcessModeType(DiffProcessModeType diffProcessModeType) {
        this.diffProcessModeType = diffProcessModeType;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    /**
     * Returns the stored list itself, not a copy, so adding settle type ids through the result
     * changes this record.
     */
    public List<Long> getSettleTypeId() {
        return settleTypeId;
    }

    public void setSettleTypeId(List<Long> settleTypeId) {
        this.settleTypeId = settleTypeId;
    }

    /**
     * cancelRuleName, inflowSubject, outflowSubject and the audit fields are declared further down
     * the class; Java fields are visible to every method wherever they are declared, so these
     * accessors still work.
     */
    public String getCancelRuleName() {
        return cancelRuleName;
    }

    public void setCancelRuleName(String cancelRuleName) {
        this.cancelRuleName = cancelRuleName;
    }

    public List<Long> getInflowSubject() {
        return inflowSubject;
    }

    public void setInflowSubject(List<Long> inflowSubject) {
        this.inflowSubject = inflowSubject;
    }

    public List<Long> getOutflowSubject() {
        return outflowSubject;
    }

    public void setOutflowSubject(List<Long> outflowSubject) {
        this.outflowSubject = outflowSubject;
    }

    /**
     * setCreator sits apart from getCreator, but both act on the single creator field declared
     * below.
     */
    public void setCreator(Long creator) {
        this.creator = creator;
    }
    /**
     * 0
     * 修改人
     */
    private Long modifier;
    /**
     * 1
     * 最后修改时间
     */
    private Date modifyTime;

    private String cancelRuleName;

    /**
     * Inflow and outflow subject ids are stored as two separate lists by reference; nothing here
     * checks that they differ or are non-null.
     */
    private List<Long> inflowSubject;

    private List<Long> outflowSubject;
    /**
     * 0
     * 创建时间
     */
    private Date createTime;
    /**
     * 1
     * 创建人
     */
    private Long creator;



    public Long getModifier() {
        return modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public Long getOrgReportTypeId() {
        return orgReportTypeId;
    }

    public void setOrgReportTypeId(Long orgReportTypeId) {
        this.orgReportTypeId = orgReportTypeId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getExchangeRateTableId() {
        return exchangeRateTableId;
    }

    public void setExchangeRateTableId(Long exchangeRateTableId) {
        this.exchangeRateTableId = exchangeRateTableId;
    }

    public Date getRateDate() {
        return rateDate;
    }

    public void setRateDate(Date rateDate) {
        this.rateDate = rateDate;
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

    public Long getOrgReportPeriod() {
        return orgReportPeriod;
    }

    public void setOrgReportPeriod(Long orgReportPeriod) {
        this.orgReportPeriod = orgReportPeriod;
    }

    /**
     * The currency map is kept as one String rather than a list, and this class neither parses nor
     * checks its format.
     */
    public String getCurrencyMap() {
        return currencyMap;
    }

    public void setCurrencyMap(String currencyMap) {
        this.currencyMap = currencyMap;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Long getCreator() {
        return creator;
    }


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCancelRuleEntryId() {
        return cancelRuleEntryId;
    }

    public void setCancelRuleEntryId(Long cancelRuleEntryId) {
        this.cancelRuleEntryId = cancelRuleEntryId;
    }

    public Long getCancelRuleId() {
        return cancelRuleId;
    }

    public void setCancelRuleId(Long cancelRuleId) {
        this.cancelRuleId = cancelRuleId;
    }

    public Long getSumPlanRecordId() {
        return sumPlanRecordId;
    }

    public void setSumPlanRecordId(Long sumPlanRecordId) {
        this.sumPlanRecordId = sumPlanRecordId;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public SumPlanSumType getSumPlanSumType() {
        return sumPlanSumType;
    }

    public void setSumPlanSumType(SumPlanSumType sumPlanSumType) {
        this.sumPlanSumType = sumPlanSumType;
    }

    /**
     * Returns the stored detail list without copying; it is null until setCancelDetailList is
     * called.
     */
    public List<InnerCancelDetail> getCancelDetailList() {
        return cancelDetailList;
    }

    public void setCancelDetailList(List<InnerCancelDetail> cancelDetailList) {
        this.cancelDetailList = cancelDetailList;
    }

    public List<InnerCancleTotal> getInnerCancleTotals() {
        return innerCancleTotals;
    }

    /**
     * Replaces the whole totals list by reference; entries are not merged with any list set
     * earlier.
     */
    public void setInnerCancleTotals(List<InnerCancleTotal> innerCancleTotals) {
        this.innerCancleTotals = innerCancleTotals;
    }

    /**
     * The three optional-dimension lists are kept separately here.
     * InnerCancelRule.getAllOptionalDimIds shows how such lists can be merged, but this class
     * offers no merged view.
     */
    public List<Long> getOtherOptionalDimList() {
        return otherOptionalDimList;
    }

    public void setOtherOptionalDimList(List<Long> otherOptionalDimList) {
        this.otherOptionalDimList = otherOptionalDimList;
    }

    public List<Long> getOtherOptionalDim1List() {
        return otherOptionalDim1List;
    }

    public void setOtherOptionalDim1List(List<Long> otherOptionalDim1List) {
        this.otherOptionalDim1List = otherOptionalDim1List;
    }

    public List<Long> getOtherOptionalDim2List() {
        return otherOptionalDim2List;
    }

    public void setOtherOptionalDim2List(List<Long> otherOptionalDim2List) {
        this.otherOptionalDim2List = otherOptionalDim2List;
    }
}
