/*
 * Domain model of one plan adjustment record. It holds the record's header values, the ids of the
 * reports being adjusted, and the adjusted report data together with each column's adjustment
 * amount. The original reports are kept in two forms: a list of ids for adjustments made from the
 * list view, and a single id for adjustments made on the main table. Nothing here ties the two
 * forms together or checks which is filled. All state is plain fields behind getters and setters,
 * with no validation or derived values, so any consistency between status, type and data is left
 * to the code that fills the record.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.AdjustType;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.BillStatus;

/**
 * 计划调整记录领域模型
 */
public class PlanChangeRecord implements Serializable {
    /**
     * Boxed id, so it reads null until setId is called.
     */
    private Long id;

    /**
     * 编号
     */
    private String number;
    /**
     * 体系id
     */
    private Long systemId;
    /**
     * 编报主体
     */
    private Long reportOrg;
    /**
     * 报表类型
     */
    private Long reportType;
    /**
     * 报表期间
     */
    private Long reportPeriod;
    /**
     * 序时簿调整原报表id
     */
    private List<Long> originalReportIdList;

    /**
     * 总表调整原报表id
     */
    private Long mainReportId;
    /**
     * 调整类型
     */
    private AdjustType adjustType;
    /**
     * 申请日期
     */
    private Date applyDate;

    /**
     * 调整原因
     */
    private String adjustReason;

    /**
     * 页签维度类型
     */
    private String pageDimensionType1;

    /**
     * 页签维度类型
     */
    private String pageDimensionType2;

    /**
     * 调整单位
     */
    private AmountUnit amountUnit;

    /**
     * 创建人id
     */
    private String creatorId;

    /**
     * 单据状态
     */
    private BillStatus status;

    /**
     * 调整报表数据
     */
    private List<PlanChangeReport> changeReportList = new ArrayList<>(4);

    /**
     * 每一列的调整金额
     */
    private List<AdjustAmtInfo> adjustAmtInfoList;

    /**
     * Leaves every field null except changeReportList, which starts as an empty list so callers
     * can add adjusted reports straight away.
     */
    public PlanChangeRecord() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Returns the live list rather than a copy, so adding to it changes this record. It is null
     * only if setChangeReportList was given null.
     */
    public List<PlanChangeReport> getChangeReportList() {
        return changeReportList;
    }

    public void setChangeReportList(List<PlanChangeReport> changeReportList) {
        this.changeReportList = changeReportList;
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

    public Long getReportOrg() {
        return reportOrg;
    }

    public void setReportOrg(Long reportOrg) {
        this.reportOrg = reportOrg;
    }

    public Long getReportType() {
        return reportType;
    }

    public void setReportType(Long reportType) {
        this.reportType = reportType;
    }

    public Long getReportPeriod() {
        return reportPeriod;
    }

    public void setReportPeriod(Long reportPeriod) {
        this.reportPeriod = reportPeriod;
    }

    /**
     * Unlike changeReportList, this list starts null, so callers must check for null before
     * iterating it.
     */
    public List<Long> getOriginalReportIdList() {
        return originalReportIdList;
    }

    public void setOriginalReportIdList(List<Long> originalReportIdList) {
        this.originalReportIdList = originalReportIdList;
    }

    public AdjustType getAdjustType() {
        return adjustType;
    }

    public void setAdjustType(AdjustType adjustType) {
        this.adjustType = adjustType;
    }

    public Date getApplyDate() {
        return applyDate;
    }

    public void setApplyDate(Date applyDate) {
        this.applyDate = applyDate;
    }

    public String getAdjustReason() {
        return adjustReason;
    }

    public void setAdjustReason(String adjustReason) {
        this.adjustReason = adjustReason;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public BillStatus getStatus() {
        return status;
    }

    public void setStatus(BillStatus status) {
        this.status = status;
    }

    /**
     * Null until set. It carries the same per-column amounts that ListPlanChangeReport exposes.
     */
    public List<AdjustAmtInfo> getAdjustAmtInfoList() {
        return adjustAmtInfoList;
    }

    public void setAdjustAmtInfoList(List<AdjustAmtInfo> adjustAmtInfoList) {
        this.adjustAmtInfoList = adjustAmtInfoList;
    }

    public String getPageDimensionType1() {
        return pageDimensionType1;
    }

    public void setPageDimensionType1(String pageDimensionType1) {
        this.pageDimensionType1 = pageDimensionType1;
    }

    public String getPageDimensionType2() {
        return pageDimensionType2;
    }

    public void setPageDimensionType2(String pageDimensionType2) {
        this.pageDimensionType2 = pageDimensionType2;
    }

    /**
     * Used for main-table adjustments, while originalReportIdList serves list-view ones. Both can
     * be set at once, since nothing here checks one against the other.
     */
    public Long getMainReportId() {
        return mainReportId;
    }

    public void setMainReportId(Long mainReportId) {
        this.mainReportId = mainReportId;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }
}
