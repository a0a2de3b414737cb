/*
 * Holds one row of a budget, allocation or application report query result, carrying the row's id
 * and report id, its dimension ids, definitions and values, a set of amount fields, its grid
 * position, and auxiliary and metric value maps. Rows are filled through setters and can be summed
 * with merge, which adds six of the amount fields from another row into this one. The copy
 * constructor gives the new row its own dimension lists but shares both maps with the source row.
 * Equality and hashing use only id, so rows in a set or map key collapse by id.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.utils.CommonUtils;

/**
 * 应用单/额度分配/预算数据查询聚合模型（结果）
 */
public class ReportDataQueryResult implements Serializable {
    // 明细的id
    private Long id;
    // 单据id
    private Long reportId;
    // 维度ID
    private List<Long> dimIdList;
    // 维度
    private List<TemplateDim> dimList;
    // 维度值
    private List<Object> dimValList;
    // 预算金额
    private BigDecimal planAmt;
    private BigDecimal actAmt;
    private BigDecimal lockAmt;
    private BigDecimal holdActAmt;
    private BigDecimal holdLockAmt;
    // 相冲
    private BigDecimal offsetAmt;
    // 申请提报金额
    private BigDecimal applyPlanAmt;
    // 预算提报金额
    private BigDecimal reportPlanAmt;
    private BigDecimal originalPlanAmt;
    // 期初预算
    private BigDecimal planReferenceAmt;
    // 预算版本
    private Integer version;
    // 金额单位
    private AmountUnit amountUnit;
    private Long reportPeriodId;
    private boolean mainTable;
    // 行
    private int row;
    // 列
    private int col;
    // 辅助维度值
    private Map<Long, String> auxiliaryValMap;

    /**
     * Untyped cell value. getBigDecimalValue reads it only when it is a BigDecimal.
     */
    private Object value;
    // 指标成员值
    private Map<Long, Object> metricValMap;
    // ==================================================== 冗余信息 ======================================================
    private ReportStatus reportStatus;
    private List<Long> sourceIdList;
    private Long systemId;
    private boolean smartGelFlag;


    /**
     * Returns value only when it is a BigDecimal. Null, an Integer, a String or any other type all
     * give BigDecimal.ZERO. For example, value = Integer 5 returns ZERO, not 5.
     */
    public BigDecimal getBigDecimalValue() {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return BigDecimal.ZERO;
    }

    /**
     * Writes into whatever map metricValMap currently points to. After the copy constructor that
     * map is shared with the source row, so the put is seen by both rows. After
     * setMetricValMap(null) this throws NullPointerException.
     */
    public void putMetricVal(Long metricMemberId, Object val) {
        metricValMap.put(metricMemberId, val);
    }

    /**
     * Declared among the methods but part of the row state, and copied by the copy constructor.
     */
    private boolean isAuxiliaryInfo;

    public ReportDataQueryResult() {
        // Only this constructor creates the metric map, with an initial capacity of 8. Every other
        // field starts null, false or 0.
        metricValMap = new HashMap<>(8);
    }

    /**
     * Copies identity, dimensions, amounts, position, flags and both maps from model. value,
     * reportStatus, sourceIdList and systemId are not copied and stay null in the new row.
     */
    public ReportDataQueryResult(ReportDataQueryResult model) {
        this.id = model.id;
        this.reportId = model.reportId;
        // new ArrayList over a null list throws NullPointerException, so model's dimIdList,
        // dimList and dimValList must all be set before copying. The copies can be changed without
        // affecting model, but the list elements themselves are shared.
        this.dimIdList = new ArrayList<>(model.dimIdList);
        this.dimList = new ArrayList<>(model.dimList);
        this.dimValList = new ArrayList<>(model.dimValList);
        this.planAmt = model.planAmt;
        this.actAmt = model.actAmt;
        this.lockAmt = model.lockAmt;
        this.holdActAmt = model.holdActAmt;
        this.holdLockAmt = model.holdLockAmt;
        this.offsetAmt = model.offsetAmt;
        this.applyPlanAmt = model.applyPlanAmt;
        this.reportPlanAmt = model.reportPlanAmt;
        this.originalPlanAmt = model.originalPlanAmt;
        this.planReferenceAmt = model.planReferenceAmt;
        this.version = model.version;
        this.amountUnit = model.amountUnit;
        this.reportPeriodId = model.reportPeriodId;
        this.mainTable = model.mainTable;
        this.row = model.row;
        this.col = model.col;
        // Both maps are assigned by reference rather than copied, so later puts through either row
        // change the same map.
        this.auxiliaryValMap = model.auxiliaryValMap;
        this.metricValMap = model.metricValMap;
        this.isAuxiliaryInfo = model.isAuxiliaryInfo;
        this.smartGelFlag=model.smartGelFlag;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReportDataQueryResult that = (ReportDataQueryResult) o;
        // Equality rests on id alone, so two rows with different dimensions or amounts but the
        // same id are equal. A row without an id equals only itself.
        // hashCode stays consistent with this because it also hashes only id.
        return id != null && id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    public boolean isAuxiliaryInfo() {
        return isAuxiliaryInfo;
    }

    public void setAuxiliaryInfo(boolean auxiliaryInfo) {
        isAuxiliaryInfo = auxiliaryInfo;
    }

    /**
     * Returns the stored list itself, so changes by the caller alter this row.
     */
    public List<Long> getDimIdList() {
        return dimIdList;
    }

    /**
     * Stores the caller's list by reference without copying it.
     */
    public void setDimIdList(List<Long> dimIdList) {
        this.dimIdList = dimIdList;
    }

    public List<Object> getDimValList() {
        return dimValList;
    }

    public void setDimValList(List<Object> dimValList) {
        this.dimValList = dimValList;
    }

    public BigDecimal getPlanAmt() {
        return planAmt;
    }

    public void setPlanAmt(BigDecimal planAmt) {
        this.planAmt = planAmt;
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

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public List<TemplateDim> getDimList() {
        return dimList;
    }

    public void setDimList(List<TemplateDim> dimList) {
        this.dimList = dimList;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public boolean isMainTable() {
        return mainTable;
    }

    public void setMainTable(boolean mainTable) {
        this.mainTable = mainTable;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public BigDecimal getApplyPlanAmt() {
        return applyPlanAmt;
    }

    public void setApplyPlanAmt(BigDecimal applyPlanAmt) {
        this.applyPlanAmt = applyPlanAmt;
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

    public BigDecimal getOffsetAmt() {
        return offsetAmt;
    }

    public void setOffsetAmt(BigDecimal offsetAmt) {
        this.offsetAmt = offsetAmt;
    }

    public Map<Long, String> getAuxiliaryValMap() {
        return auxiliaryValMap;
    }

    public void setAuxiliaryValMap(Map<Long, String> auxiliaryValMap) {
        this.auxiliaryValMap = auxiliaryValMap;
    }

    public Map<Long, Object> getMetricValMap() {
        return metricValMap;
    }

    /**
     * Replaces the map created by the constructor. Passing null makes later putMetricVal calls
     * throw.
     */
    public void setMetricValMap(Map<Long, Object> metricValMap) {
        this.metricValMap = metricValMap;
    }

    public ReportStatus getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(ReportStatus reportStatus) {
        this.reportStatus = reportStatus;
    }

    public List<Long> getSourceIdList() {
        return sourceIdList;
    }

    public void setSourceIdList(List<Long> sourceIdList) {
        this.sourceIdList = sourceIdList;
    }

    public BigDecimal getHoldActAmt() {
        return holdActAmt;
    }

    public void setHoldActAmt(BigDecimal holdActAmt) {
        this.holdActAmt = holdActAmt;
    }

    public BigDecimal getHoldLockAmt() {
        return holdLockAmt;
    }

    public void setHoldLockAmt(BigDecimal holdLockAmt) {
        this.holdLockAmt = holdLockAmt;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public BigDecimal getPlanReferenceAmt() {
        return planReferenceAmt;
    }

    public void setPlanReferenceAmt(BigDecimal planReferenceAmt) {
        this.planReferenceAmt = planReferenceAmt;
    }

    public boolean getSmartGelFlag() {
        return smartGelFlag;
    }

    public void setSmartGelFlag(boolean smartGelFlag) {
        this.smartGelFlag = smartGelFlag;
    }

    /**
     * Adds plan, actual, lock, report-plan, original-plan and plan-reference amounts from model
     * into this row. holdActAmt, holdLockAmt, offsetAmt and applyPlanAmt are left unchanged, as
     * are all non-amount fields. model itself is not modified.
     */
    public void merge(ReportDataQueryResult model) {
        addPlanAmt(model.getPlanAmt());
        addActAmt(model.getActAmt());
        addLockAmt(model.getLockAmt());
        addReportPlanAmt(model.getReportPlanAmt());
        addOriginalPlanAmt(model.getOriginalPlanAmt());
        addPlanReferenceAmt(model.getPlanReferenceAmt());
    }

    /**
     * A null planAmt is first set to BigDecimal.ZERO, so the first add starts from zero rather
     * than throwing. The incoming value is passed through CommonUtils.getValueIfNull before the
     * add.
     */
    public void addPlanAmt(BigDecimal value) {
        if (Objects.isNull(planAmt)) {
            planAmt = BigDecimal.ZERO;
        }
        // BigDecimal is immutable, so add returns a new object that must be assigned back. Without
        // the assignment the sum would be lost.
        planAmt = planAmt.add(CommonUtils.getValueIfNull(value));
    }

    public void addLockAmt(BigDecimal value) {
        if (Objects.isNull(lockAmt)) {
            lockAmt = BigDecimal.ZERO;
        }
        lockAmt = lockAmt.add(CommonUtils.getValueIfNull(value));
    }

    public void addActAmt(BigDecimal value) {
        if (Objects.isNull(actAmt)) {
            actAmt = BigDecimal.ZERO;
        }
        actAmt = actAmt.add(CommonUtils.getValueIfNull(value));
    }

    public void addReportPlanAmt(BigDecimal value) {
        if (Objects.isNull(reportPlanAmt)) {
            reportPlanAmt = BigDecimal.ZERO;
        }
        reportPlanAmt = reportPlanAmt.add(CommonUtils.getValueIfNull(value));
    }

    public void addOriginalPlanAmt(BigDecimal value) {
        if (Objects.isNull(originalPlanAmt)) {
            originalPlanAmt = BigDecimal.ZERO;
        }
        originalPlanAmt = originalPlanAmt.add(CommonUtils.getValueIfNull(value));
    }

    public void addPlanReferenceAmt(BigDecimal value) {
        // Applies CommonUtils.getValueIfNull to the field as well as to the argument, instead of
        // the explicit ZERO check used by the other add methods.
        planReferenceAmt = CommonUtils.getValueIfNull(planReferenceAmt).add(CommonUtils.getValueIfNull(value));
    }
}
