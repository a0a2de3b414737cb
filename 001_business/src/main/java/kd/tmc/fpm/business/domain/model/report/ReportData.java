/*
 * Models one cell of a budget report: its position (a dimension list with matching values by
 * index, plus row and column), a set of plan, actual, lock and held amounts, and computed results
 * keyed by metric id or auxiliary id. Amounts are merged with add and subtract, zeroed with
 * clearAmt and combined into an available amount. Most amount getters pass nulls through
 * CommonUtils.getValueIfNull, while getOriginalPlanAmt, getReportPlanAmt and getOffsetAmt turn
 * null into zero themselves. A dirty flag is raised by clearAmt and by putAuxiliaryVal when a
 * value changes, and the default constructor resets it to false after zeroing.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportDataType;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.utils.AmountUtil;

/**
 * 报表数据
 */
public class ReportData implements Serializable {

    /**
     * 报表数据ID
     */
    private Long id;
    /**
     * 报表ID
     */
    private Long reportId;
    /**
     * 对应模板中的维度列表
     */
    private List< TemplateDim> dimList;
    /**
     * 维度值列表,按照模板中的维度顺序来排列
     */
    private List<Object> dimValList;

    /**公式计算结果**/
    private Object value;

    /**
     * 预留金额
     */
    private BigDecimal planAmt;
    /**
     * 数据引入的预留金额
     */
    private BigDecimal reportPlanAmt;
    /**
     * 原始预留金额
     */
    private BigDecimal originalPlanAmt;
    /**
     * 预算参考金额
     */
    private BigDecimal planReferenceAmt;
    /**
     * 预算冲销金额
     */
    private BigDecimal offsetAmt;
    /**
     * 实际使用金额
     */
    private BigDecimal actAmt;
    /**
     * 过程中预占实际金额
     */
    private BigDecimal holdActAmt;
    /**
     * 锁定金额
     */
    private BigDecimal lockAmt;
    /**
     * 过程中预占锁定金额
     */
    private BigDecimal holdLockAmt;
    /**
     * 备注
     */
    private String remark;
    /**
     * 分录数据有效标志
     */
    private boolean effectFlag;
    /**
     * 期间Id
     */
    private Long reportPeriodId;
    /**
     * 是否主单元格数据
     **/
    private boolean mainTable;
    /**
     * 金额单位
     **/
    private AmountUnit amountUnit;

    /**
     * 版本号
     */
    private Integer version;/**
     * 关联的下级报表ID
     */
    private Long linkedReportId;

    private ReportDataType dataType;

    private boolean editable;

    /**
     * Created lazily by getSourceIdList, which hands out this list itself, so callers add ids to
     * it in place.
     */
    private List<Long> sourceIdList;

    private boolean smartGelFlag;

    /** 计算类型为 辅助资料 **/
    private boolean isAuxiliaryInfo;

    /** 为true则表示此数据经由代码变更后 可能会与持久态数据不同, 需要更新 **/
    private Boolean dirty;

    private int col;

    private int row;

    /** 辅助资料结果 **/
    private Map<Long, String> auxiliaryValMap;

    /** 指标结果 **/
    private Map<Long, Object> metricValMap;

    private Long systemId;

    /**
     * 并联金额
     */
    private BigDecimal concurrentAmt;

    /**
     * Returns the live map, or null when nothing has been stored or set; putAuxiliaryVal creates
     * it on first use.
     */
    public Map<Long, String> getAuxiliaryValMap() {
        return auxiliaryValMap;
    }

    /**
     * Returns null both when the map was never created and when the id has no entry.
     */
    public String getAuxiliaryVal(Long auxiliaryId) {
        if (auxiliaryValMap == null) {
            return null;
        }
        return auxiliaryValMap.get(auxiliaryId);
    }

    /**
     * Ignores a null id and creates the map on first use. Dirty is raised only for a new key or a
     * changed value, so writing the same string again leaves the flag alone. For a key already
     * present, val must be non-null because its equals is called.
     */
    public void putAuxiliaryVal(Long auxiliaryId, String val) {
        if (auxiliaryId == null) return;
        if (auxiliaryValMap == null) {
            auxiliaryValMap = new HashMap<>(16);
        }

        if (!auxiliaryValMap.containsKey(auxiliaryId) || !val.equals(auxiliaryValMap.get(auxiliaryId))) {
            auxiliaryValMap.put(auxiliaryId, val);
            dirty = true;
        }
    }

    /**
     * Replaces the map wholesale without touching dirty.
     */
    public void setAuxiliaryValMap(Map<Long, String> auxiliaryValMap) {
        this.auxiliaryValMap = auxiliaryValMap;
    }

    /**
     * Does nothing for a null or empty map, so the metric map is not created just to stay empty.
     * Incoming entries overwrite existing ones with the same id.
     */
    public void putAllMetricVal(Map<Long, Object> metricValMap) {
        if (! CollectionUtils.isEmpty(metricValMap)) {
            initMetricValMapIfNeed();
            this.metricValMap.putAll(metricValMap);
        }
    }

    /**
     * Overwrites any earlier value for the id and does not change dirty.
     */
    public void putMetricVal(Long metricId, Object val) {
        initMetricValMapIfNeed();
        this.metricValMap.put(metricId, val);
    }

    /**
     * Converts the stored metric value. A BigDecimal is returned as is, and a Double goes through
     * BigDecimal.valueOf, which uses its shortest decimal text (0.1 becomes 0.1, not a long binary
     * expansion). Integer and Long are converted exactly. A missing entry, anything EmptyUtil
     * reports as empty, and every other type yield zero. The call also creates the map when
     * absent.
     */
    public BigDecimal getBigDecimalValueByMetric(Long metricId) {
        initMetricValMapIfNeed();
        Object o = this.metricValMap.get(metricId);
        if (EmptyUtil.isEmpty(o)) {
            return BigDecimal.ZERO;
        }
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof Double) {
            return BigDecimal.valueOf((Double) o);
        }
        if (o instanceof Integer) {
            return BigDecimal.valueOf((Integer) o);
        }
        if (o instanceof Long) {
            return BigDecimal.valueOf((Long) o);
        }
        return BigDecimal.ZERO;
    }

    /**
     * Shared by the metric accessors so that reads and writes never meet a null map.
     */
    private void initMetricValMapIfNeed() {
        if (metricValMap == null) {
            metricValMap = new HashMap<>(8);
        }
    }


    /**
     * Copies a cell for a new use. The id, holdActAmt, holdLockAmt, sourceIdList and dirty stay
     * null, because none is assigned here and this constructor does not call clearAmt. The source
     * must have non-null dimList and dimValList, since ArrayList's copy constructor rejects null.
     * The two lists and both result maps are new containers, but the TemplateDim objects and
     * values inside them are shared with the source.
     */
    public ReportData(ReportData reportData) {
        // id 不复制
        this.reportId = reportData.reportId;
        this.systemId = reportData.systemId;
        this.dimList = new ArrayList<>(reportData.dimList);

        this.dimValList = new ArrayList<>(reportData.dimValList);

        this.planAmt = CommonUtils.getValueIfNull(reportData.planAmt);
        this.actAmt = CommonUtils.getValueIfNull(reportData.actAmt);
        this.lockAmt = CommonUtils.getValueIfNull(reportData.lockAmt);
        this.offsetAmt = CommonUtils.getValueIfNull(reportData.offsetAmt);
        this.originalPlanAmt = CommonUtils.getValueIfNull(reportData.originalPlanAmt);
        this.planReferenceAmt = CommonUtils.getValueIfNull(reportData.planReferenceAmt);
        this.concurrentAmt = CommonUtils.getValueIfNull(reportData.concurrentAmt);

        this.remark = reportData.remark;
        this.effectFlag = reportData.effectFlag;
        this.reportPeriodId = reportData.reportPeriodId;
        this.mainTable = reportData.mainTable;
        this.amountUnit = reportData.amountUnit;
        this.version = reportData.version;
        this.linkedReportId = reportData.linkedReportId;
        this.dataType = reportData.dataType;
        this.editable = reportData.editable;
        this.col = reportData.col;
        this.row = reportData.row;

        // 内部做了非空处理
        this.auxiliaryValMap = new HashMap<>(CommonUtils.getOrDefault(reportData.auxiliaryValMap, Collections.emptyMap()));
        this.reportPlanAmt = CommonUtils.getValueIfNull(reportData.reportPlanAmt);

        // A source without metrics yields an empty map here rather than null.
        this.metricValMap = new HashMap<>(CommonUtils.getOrDefault(reportData.metricValMap, Collections.emptyMap()));

        this.isAuxiliaryInfo = reportData.isAuxiliaryInfo;

        // The formula result is shared by reference, not converted.
        this.value = reportData.value;
        this.smartGelFlag = reportData.getSmartGelFlag();

    }

    /**
     * clearAmt zeroes every amount and raises dirty, so dirty is reset afterwards and a freshly
     * built cell counts as unchanged.
     */
    public ReportData() {
        this.clearAmt();
        this.dirty = false;
    }

    public boolean isEffectFlag() {
        return effectFlag;
    }

    public void setEffectFlag(boolean effectFlag) {
        this.effectFlag = effectFlag;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    /**
     * Matches on dimension type alone by passing no detail type.
     */
    public Object getDimValByDimType(DimensionType dimensionType) {
        return getDimValByDimType(dimensionType, null);
    }

    /**
     * Takes the first template dimension of the given type, also requiring the detail type when
     * one is given, and returns the value at the same index in dimValList. Returns null when
     * nothing matches. Both lists must be non-null and aligned by index.
     */
    public Object getDimValByDimType(DimensionType dimensionType,DetailDimType detailDimType) {

        List<TemplateDim> dimList = this.getDimList();
        List<Object> dimValList = this.getDimValList();

        Optional<TemplateDim> optional = dimList.stream()
                .filter(item -> item.getDimType() == dimensionType
                        && (detailDimType == null || item.getDetailDimType() == detailDimType))
                .findFirst();
        if (!optional.isPresent()) {
            return null;
        }
        TemplateDim templateDim = optional.get();
        int index = dimList.indexOf(templateDim);
        return dimValList.get(index);
    }

    /**
     * Scans in order and returns the value paired with the first dimension whose id equals
     * dimensionId; Objects.equals lets a null id match a dimension with a null id. A null result
     * means either no match or a stored null value.
     */
    public Object getDimValByDimensionId(Long dimensionId) {
        List<TemplateDim> dimList = this.getDimList();
        List<Object> dimValList = this.getDimValList();
        for (int i = 0; i < dimList.size(); i++) {
            Long dimId = dimList.get(i).getDimensionId();
            if (Objects.equals(dimId, dimensionId)) {
                return dimValList.get(i);
            }
        }
        return null;
    }

    /**
     * Like most amount getters, passes the field through CommonUtils.getValueIfNull rather than
     * returning it directly.
     */
    public BigDecimal getPlanReferenceAmt() {
        return CommonUtils.getValueIfNull(planReferenceAmt);
    }

    public void setPlanReferenceAmt(BigDecimal planReferenceAmt) {
        this.planReferenceAmt = planReferenceAmt;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<TemplateDim> getDimList() {
        return dimList;
    }

    public void setDimList(List<TemplateDim> dimList) {
        this.dimList = dimList;
    }

    public List<Object> getDimValList() {
        return dimValList;
    }

    public void setDimValList(List<Object> dimValList) {
        this.dimValList = dimValList;
    }

    public BigDecimal getPlanAmt() {
        return CommonUtils.getValueIfNull(planAmt);
    }

    public void setPlanAmt(BigDecimal planAmt) {
        this.planAmt = planAmt;
    }

    public BigDecimal getActAmt() {
        return CommonUtils.getValueIfNull(actAmt);
    }

    public void setActAmt(BigDecimal actAmt) {
        this.actAmt = actAmt;
    }

    public BigDecimal getLockAmt() {
        return CommonUtils.getValueIfNull(lockAmt);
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

    public Long getLinkedReportId() {
        return linkedReportId;
    }

    public void setLinkedReportId(Long linkedReportId) {
        this.linkedReportId = linkedReportId;
    }

    public ReportDataType getDataType() {
        return dataType;
    }

    public void setDataType(ReportDataType dataType) {
        this.dataType = dataType;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public boolean isMainTable() {
        return mainTable;
    }

    public void setMainTable(boolean mainTable) {
        this.mainTable = mainTable;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    /**
     * Unlike most amount getters, handles null itself and returns zero.
     */
    public BigDecimal getOriginalPlanAmt() {
        if (originalPlanAmt == null) {
            return BigDecimal.ZERO;
        }
        return originalPlanAmt;
    }

    public void setOriginalPlanAmt(BigDecimal originalPlanAmt) {
        this.originalPlanAmt = originalPlanAmt;
    }

    public BigDecimal getReportPlanAmt() {
        if (reportPlanAmt == null) {
            return BigDecimal.ZERO;
        }
        return reportPlanAmt;
    }

    public void setReportPlanAmt(BigDecimal reportPlanAmt) {
        this.reportPlanAmt = reportPlanAmt;
    }

    /**
     * Never returns null: an absent list is created and stored, and the caller receives that same
     * list, so additions through it stay on this cell.
     */
    public List<Long> getSourceIdList() {
        if (Objects.isNull(this.sourceIdList)) {
            this.sourceIdList = new ArrayList<>(4);
        }
        return this.sourceIdList;
    }

    public void setSourceIdList(List<Long> sourceIdList) {
        this.sourceIdList = sourceIdList;
    }

    public BigDecimal getOffsetAmt() {
        if (offsetAmt == null) {
            return BigDecimal.ZERO;
        }
        return offsetAmt;
    }

    public void setOffsetAmt(BigDecimal offsetAmt) {
        this.offsetAmt = offsetAmt;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Applies the same conversion as getBigDecimalValueByMetric to the formula result. Null,
     * non-numeric objects and other numeric types such as Float give zero. For example, a Long 250
     * becomes 250 and a Double 1.5 becomes 1.5.
     */
    public BigDecimal getBigDecimalValue() {
        if (Objects.isNull(value)) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Double) {
            return BigDecimal.valueOf((Double) value);
        }
        if (value instanceof Integer) {
            return BigDecimal.valueOf((Integer) value);
        }
        if (value instanceof Long) {
            return BigDecimal.valueOf((Long) value);
        }
        return BigDecimal.ZERO;
    }

    /**
     * Stores zero for null and any other object unchanged, even a non-number, which
     * getBigDecimalValue would later read as zero.
     */
    public void setBigDecimalValueOrDefault(Object value) {
        this.value = Optional.ofNullable(value).orElse(BigDecimal.ZERO);
    }

    public boolean isAuxiliaryInfo() {
        return this.isAuxiliaryInfo;
    }

    public void setAuxiliaryInfo(boolean auxiliaryInfo) {
        isAuxiliaryInfo = auxiliaryInfo;
    }

    /**
     * Returns the boxed flag, which is null on a cell made by the copy constructor until something
     * sets it.
     */
    public Boolean isDirty() {
        return dirty;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public BigDecimal getHoldActAmt() {
        return CommonUtils.getValueIfNull(holdActAmt);
    }

    public void setHoldActAmt(BigDecimal holdActAmt) {
        this.holdActAmt = holdActAmt;
    }

    public BigDecimal getHoldLockAmt() {
        return CommonUtils.getValueIfNull(holdLockAmt);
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

    public BigDecimal getConcurrentAmt() {
        return CommonUtils.getValueIfNull(concurrentAmt);
    }

    public void setConcurrentAmt(BigDecimal concurrentAmt) {
        this.concurrentAmt = concurrentAmt;
    }

    /**
     * Treats a null field as zero before adding, and the addend goes through
     * CommonUtils.getValueIfNull. For example, a null planAmt plus 40 gives 40. The lock, actual,
     * hold, report plan and original plan adders below follow the same pattern.
     */
    public void addPlanAmt(BigDecimal planAmt) {
        if (Objects.isNull(this.planAmt)) {
            this.planAmt = BigDecimal.ZERO;
        }
        this.planAmt = this.planAmt.add(CommonUtils.getValueIfNull(planAmt));
    }

    public void addLockAmt(BigDecimal lockAmt) {
        if (Objects.isNull(this.lockAmt)) {
            this.lockAmt = BigDecimal.ZERO;
        }
        this.lockAmt = this.lockAmt.add(CommonUtils.getValueIfNull(lockAmt));
    }

    public void addActAmt(BigDecimal actAmt) {
        if (Objects.isNull(this.actAmt)) {
            this.actAmt = BigDecimal.ZERO;
        }
        this.actAmt = this.actAmt.add(CommonUtils.getValueIfNull(actAmt));
    }

    public void addHoldActAmt(BigDecimal holdActAmt) {
        if (Objects.isNull(this.holdActAmt)) {
            this.holdActAmt = BigDecimal.ZERO;
        }
        this.holdActAmt = this.holdActAmt.add(CommonUtils.getValueIfNull(holdActAmt));
    }

    public void addHoldLockAmt(BigDecimal holdLockAmt) {
        if (Objects.isNull(this.holdLockAmt)) {
            this.holdLockAmt = BigDecimal.ZERO;
        }
        this.holdLockAmt = this.holdLockAmt.add(CommonUtils.getValueIfNull(holdLockAmt));
    }

    public void addReportPlanAmt(BigDecimal reportPlanAmt) {
        if (Objects.isNull(this.reportPlanAmt)) {
            this.reportPlanAmt = BigDecimal.ZERO;
        }
        this.reportPlanAmt = this.reportPlanAmt.add(CommonUtils.getValueIfNull(reportPlanAmt));
    }

    public void addOriginalPlanAmt(BigDecimal originalPlanAmt) {
        if (Objects.isNull(this.originalPlanAmt)) {
            this.originalPlanAmt = BigDecimal.ZERO;
        }
        this.originalPlanAmt = this.originalPlanAmt.add(CommonUtils.getValueIfNull(originalPlanAmt));
    }

    /**
     * Same accumulation as the other adders, written as one expression over both values.
     */
    public void addPlanReferenceAmt(BigDecimal planReferenceAmt) {
        this.planReferenceAmt = CommonUtils.getValueIfNull(this.planReferenceAmt).add(CommonUtils.getValueIfNull(planReferenceAmt));
    }

    public void addConcurrentAmt(BigDecimal concurrentAmt) {
        this.concurrentAmt = CommonUtils.getValueIfNull(this.concurrentAmt).add(CommonUtils.getValueIfNull(concurrentAmt));
    }

    /**
     * Final because the default constructor calls it, so subclasses cannot change what runs during
     * construction. Sets the formula result and all ten amount fields to zero and raises dirty.
     * Auxiliary values, dimensions and sourceIdList are untouched.
     */
    public final void clearAmt() {
        this.value = BigDecimal.ZERO;
        this.planAmt = BigDecimal.ZERO;
        this.reportPlanAmt = BigDecimal.ZERO;
        this.originalPlanAmt = BigDecimal.ZERO;
        this.planReferenceAmt = BigDecimal.ZERO;
        this.lockAmt = BigDecimal.ZERO;
        this.actAmt = BigDecimal.ZERO;
        this.holdLockAmt = BigDecimal.ZERO;
        this.holdActAmt = BigDecimal.ZERO;
        this.offsetAmt = BigDecimal.ZERO;
        this.concurrentAmt = BigDecimal.ZERO;
        this.dirty = true;

        if (Objects.isNull(metricValMap)) {
            return;
        }

        // Builds a new map with the same metric ids and zero values, so the ids survive a reset.
        // Collectors.toMap rejects null values, which cannot occur here because every value is
        // zero.
        this.metricValMap = this.metricValMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, o -> BigDecimal.ZERO));
    }

    /**
     * Merges another cell's amounts into this one; subtract below does the same with negative set
     * to true.
     */
    public void add(ReportData reportData) {
        add(reportData, false);
    }

    public void subtract(ReportData reportData) {
        add(reportData, true);
    }

    /**
     * Merges eight amounts: actual, lock, both hold amounts, plan, report plan, plan reference and
     * original plan. offsetAmt, concurrentAmt, the formula result and metric results are not
     * combined. Each addend is read through the source's getter and passed with the flag to
     * CommonUtils.getNegativeValueIfNeed before being added.
     */
    public void add(ReportData reportData, boolean negative) {
        this.addActAmt(CommonUtils.getNegativeValueIfNeed(reportData.getActAmt(), negative));
        this.addLockAmt(CommonUtils.getNegativeValueIfNeed(reportData.getLockAmt(), negative));
        this.addHoldLockAmt(CommonUtils.getNegativeValueIfNeed(reportData.getHoldLockAmt(), negative));
        this.addHoldActAmt(CommonUtils.getNegativeValueIfNeed(reportData.getHoldActAmt(), negative));
        this.addPlanAmt(CommonUtils.getNegativeValueIfNeed(reportData.getPlanAmt(), negative));
        this.addReportPlanAmt(CommonUtils.getNegativeValueIfNeed(reportData.getReportPlanAmt(), negative));
        this.addPlanReferenceAmt(CommonUtils.getNegativeValueIfNeed(reportData.getPlanReferenceAmt(), negative));
        this.addOriginalPlanAmt(CommonUtils.getNegativeValueIfNeed(reportData.getOriginalPlanAmt(), negative));
    }

    /**
     * Prints the raw fields, so an unset amount shows as null. It covers only the two ids, six
     * amounts, the main-table flag and the unit.
     */
    @Override
    public String toString() {
        return "ReportData{" +
                "id=" + id +
                ", reportId=" + reportId +
                ", planAmt=" + planAmt +
                ", actAmt=" + actAmt +
                ", holdActAmt=" + holdActAmt +
                ", lockAmt=" + lockAmt +
                ", holdLockAmt=" + holdLockAmt +
                ", concurrentAmt=" + concurrentAmt +
                ", mainTable=" + mainTable +
                ", amountUnit=" + amountUnit +
                '}';
    }

    /**
     * 获取当前的占用金额
     */
    public BigDecimal getReportActAmount(BigDecimal waitReleaseAmt) {
        // 将金额从元换算为报表的金额单位
        BigDecimal realAmount = AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()), waitReleaseAmt);
        // realAmount is waitReleaseAmt converted from AmountUnitEnum.ONE into the AmountUnitEnum
        // constant named like amountUnit. amountUnit must therefore be set and its name must exist
        // in AmountUnitEnum, or Enum.valueOf throws.
        return realAmount;
    }

    public boolean getSmartGelFlag() {
        return smartGelFlag;
    }

    public void setSmartGelFlag(boolean smartGelFlag) {
        this.smartGelFlag = smartGelFlag;
    }

    /**
     * Remaining budget is plan minus lock, actual, held actual and held lock amounts; offsetAmt
     * and concurrentAmt play no part. For example, plan 100, lock 20, actual 30, held actual 5 and
     * held lock 10 give 35. The result goes negative when usage exceeds the plan.
     */
    public BigDecimal getAvailableAmt() {
        return this.getPlanAmt()
                .subtract(this.getLockAmt())
                .subtract(this.getActAmt())
                .subtract(this.getHoldActAmt())
                .subtract(this.getHoldLockAmt());
    }


}
