/*
 * Models one control execution record: the amount a bill occupies against a report cell, its
 * status, matching details and release progress. unReleaseAmt and releasedAmt move together:
 * setUnReleaseAmt derives releasedAmt from actAmount, updateUnReleaseAmt shifts value from one to
 * the other, and isAllRelease compares actAmount with releasedAmt. New records come from copy,
 * which calls clone for a fresh id and execution time, then resets amounts and status so the copy
 * starts as a withholding record. Identity rests on id alone through equals and hashCode.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.DbRouteUtil;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.utils.AmountUtil;

/**
 * 管控记录
 */
public class PlanExecuteRecord implements Serializable,Cloneable {

    private static final Log logger = LogFactory.getLog(PlanExecuteRecord.class);

    /**
     * Sole basis of equals and hashCode; clone overwrites it with an id from DB.genLongId.
     */
    private Long id;

    /**
     * 关联的管控记录，如果没有，则值为0
     */
    private Long relateRecordId = 0L;

    /**
     * 原始记录id，如果没有，则值为0
     */
    private Long originalRecordId = 0L;

    /**
     * 是否精确匹配
     */
    private boolean accurateMatch;

    /**
     * 编号
     */
    private String recordNumber;

    /**
     * 方案版本
     */
    private String version;

    /**
     * 执行操作
     */
    private PlanExecuteOpType executeOpType;

    /**
     * copy reads the entity type from here when it must derive a route key, and PlanRecordInfo
     * reads the bill id and entity type, so it has to be set before either runs.
     */
    private BillBizInfo billBizInfo;

    /**
     * 匹配规则id
     */
    private Long matchRuleId;

    /**
     * 发生金额
     */
    private BigDecimal actAmount;

    /**
     * 单据金额
     */
    private BigDecimal bizBillAmount;

    /**
     * 是否被删除了
     */
    private Boolean deleteStatus;

    /**
     * 执行状态
     */
    private PlanExecuteStatus executeStatus;

    /**
     * 系统ID
     */
    private Long systemId;

    /**
     * 资算组织id(SystemOrgId)
     */
    private Long reportOrgId;

    /**
     * 执行时间
     */
    private Date executeDate;

    /**
     * 错误原因
     */
    private String errReason;

    /**
     * 预算指标
     */
    private ReportData reportData;

    /**
     * 汇率
     */
    private BigDecimal rate;

    /**
     * 汇率日期
     */
    private Date rateDate;

    /**
     * 业务组织
     */
    private String bizOrg;

    /**
     * 业务币种
     */
    private String bizCurrency;

    /**
     * 业务操作
     */
    private String bizOpName;

    /**
     * 匹配信息
     */
    private Map<TemplateDim, Object> detailMatchInfo;

    /**
     * 本次匹中的报表区域
     */
    private List<ReportData> matchedReportDataList;

    /**
     * 明细匹配配置上 匹中的字段
     */
    private List<Long> detailMatchedDimIdS;

    /**
     * 浮动匹配配置上 匹中的字段
     */
    private List<Long> floatMatchedDimIdS;

    /**
     * 未释放金额
     */
    private BigDecimal unReleaseAmt = BigDecimal.ZERO;

    /**
     * 释放前未释放金额
     */
    private BigDecimal beforeReleaseAmt = BigDecimal.ZERO;

    /**
     * 报表类型
     * */
    private Long reportTypeId;

    /**
     * 是否已经提交
     */
    private boolean commited;

    /**
     * Change flag: markUpdate sets it and clearMark resets it; no other method here touches it,
     * and clone carries over its current value.
     */
    private boolean update;

    /**
     * 管控追踪id
     */
    private Long controlTraceId;

    /**
     * 分库编码
     */
    private String dbRouteKey;



    /**
     * 未占用的记录信息
     */
    private transient List<RecordWithoutHoldingInfo> recordWithoutHoldingInfoList;

    /**
     * 待释放信息
     */
    private transient List<WaitConsumeInfo> waitConsumeInfoList;

    /**
     * 是否为暂时性的执行记录
     */
    private boolean tempConsume;

    /**
     * copy resets this to 0 on every new record.
     */
    private Long requestId;

    /**
     * 原始执行状态
     */
    private PlanExecuteStatus originalExecuteStatus;

    /**
     * 原始删除状态
     */
    private Boolean originalDeleteStatus;

    /**
     * 已释放金额
     */
    private BigDecimal releasedAmt;
    /**
     * 对应的控制维度的科目成员id
     */
    private Long subjectId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public BillBizInfo getBillBizInfo() {
        return billBizInfo;
    }

    public void setBillBizInfo(BillBizInfo billBizInfo) {
        this.billBizInfo = billBizInfo;
    }

    public Long getMatchRuleId() {
        return matchRuleId;
    }

    public void setMatchRuleId(Long matchRuleId) {
        this.matchRuleId = matchRuleId;
    }

    public BigDecimal getActAmount() {
        return actAmount;
    }

    public void setActAmount(BigDecimal actAmount) {
        this.actAmount = actAmount;
    }

    public Boolean getDeleteStatus() {
        return deleteStatus;
    }

    public void setDeleteStatus(Boolean deleteStatus) {
        this.deleteStatus = deleteStatus;
    }

    public PlanExecuteStatus getExecuteStatus() {
        return executeStatus;
    }

    public void setExecuteStatus(PlanExecuteStatus executeStatus) {
        this.executeStatus = executeStatus;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public Date getExecuteDate() {
        return executeDate;
    }

    public void setExecuteDate(Date executeDate) {
        this.executeDate = executeDate;
    }

    public String getErrReason() {
        return errReason;
    }

    public void setErrReason(String errReason) {
        this.errReason = errReason;
    }

    public ReportData getReportData() {
        return reportData;
    }

    public void setReportData(ReportData reportData) {
        this.reportData = reportData;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    public Date getRateDate() {
        return rateDate;
    }

    public void setRateDate(Date rateDate) {
        this.rateDate = rateDate;
    }

    public PlanExecuteOpType getExecuteOpType() {
        return executeOpType;
    }

    public void setExecuteOpType(PlanExecuteOpType executeOpType) {
        this.executeOpType = executeOpType;
    }

    public String getBizOrg() {
        return bizOrg;
    }

    public void setBizOrg(String bizOrg) {
        this.bizOrg = bizOrg;
    }

    public String getBizCurrency() {
        return bizCurrency;
    }

    public void setBizCurrency(String bizCurrency) {
        this.bizCurrency = bizCurrency;
    }

    public String getBizOpName() {
        return bizOpName;
    }

    public void setBizOpName(String bizOpName) {
        this.bizOpName = bizOpName;
    }

    public Map<TemplateDim, Object> getDetailMatchInfo() {
        return detailMatchInfo;
    }

    public void setDetailMatchInfo(Map<TemplateDim, Object> detailMatchInfo) {
        this.detailMatchInfo = detailMatchInfo;
    }

    public List<ReportData> getMatchedReportDataList() {
        return matchedReportDataList;
    }

    public void setMatchedReportDataList(List<ReportData> matchedReportDataList) {
        this.matchedReportDataList = matchedReportDataList;
    }

    public Long getRelateRecordId() {
        return relateRecordId;
    }

    public void setRelateRecordId(Long relateRecordId) {
        this.relateRecordId = relateRecordId;
    }

    public Long getOriginalRecordId() {
        return originalRecordId;
    }

    public void setOriginalRecordId(Long originalRecordId) {
        this.originalRecordId = originalRecordId;
    }

    public BigDecimal getBizBillAmount() {
        return bizBillAmount;
    }

    public void setBizBillAmount(BigDecimal bizBillAmount) {
        this.bizBillAmount = bizBillAmount;
    }

    public String getRecordNumber() {
        return recordNumber;
    }

    public void setRecordNumber(String recordNumber) {
        this.recordNumber = recordNumber;
    }

    /**
     * Returns the same field as isAccurateMatch; both accessor styles read accurateMatch.
     */
    public boolean getAccurateMatch() {
        return accurateMatch;
    }

    public void setAccurateMatch(boolean accurateMatch) {
        this.accurateMatch = accurateMatch;
    }

    public boolean isUpdate() {
        return update;
    }

    public void markUpdate() {
        this.update = true;
    }

    /**
     * Builds a new withholding record from this one. clone supplies a new id, current execution
     * time and a shallow copy of every other field; relation ids, delete flag, operation name,
     * request id and all three amounts are then reset. The consumer, if given, runs last and can
     * override any of these resets. Map, report and matched-id fields stay shared with this
     * record, since only recordWithoutHoldingInfoList is replaced.
     */
    public PlanExecuteRecord copy(Consumer<PlanExecuteRecord> consumer) {
        PlanExecuteRecord clone = this.clone();

        clone.setRelateRecordId(0L);
        clone.setDeleteStatus(false);
        clone.setBizOpName("");
        clone.setExecuteStatus(PlanExecuteStatus.WITHHOLDING);
        clone.setOriginalRecordId(0L);
        // A fresh list replaces the one shared through the shallow clone, so additions on the copy
        // do not reach this record.
        clone.setRecordWithoutHoldingInfoList(new ArrayList<>(1));
        // actAmount must be zeroed before setUnReleaseAmt, because that setter computes
        // releasedAmt as actAmount minus unReleaseAmt (0 − 0 = 0 here); a null actAmount there
        // would throw NullPointerException.
        clone.setActAmount(BigDecimal.ZERO);
        clone.setUnReleaseAmt(BigDecimal.ZERO);
        clone.setReleasedAmt(BigDecimal.ZERO);
        clone.setRequestId(0L);
        // Read after status and delete flag were reset, so the original values recorded on the
        // copy are WITHHOLDING and false, not this record's own.
        clone.setOriginalExecuteStatus(clone.getExecuteStatus());
        clone.setOriginalDeleteStatus(clone.getDeleteStatus());
        // An existing route key is kept; only an empty one is derived from the bill entity type,
        // which needs billBizInfo to be non-null.
        if (EmptyUtil.isEmpty(clone.getDbRouteKey())) {
            clone.setDbRouteKey(DbRouteUtil.getDbRouteKey(clone.getBillBizInfo().getEntityType()));
        }
        if (Objects.isNull(consumer)) {
            return clone;
        }

        consumer.accept(clone);

        return clone;
    }

    @Override
    public PlanExecuteRecord clone() {
        try {
            PlanExecuteRecord clone = (PlanExecuteRecord) super.clone();
            clone.setId(DB.genLongId(EntityMetadataCache.getDataEntityType("fpm_executeplan").getAlias()));
            clone.setExecuteDate(new Date());
            return clone;
        } catch (CloneNotSupportedException e) {
            logger.error(e);
            return new PlanExecuteRecord();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PlanExecuteRecord that = (PlanExecuteRecord) o;
        return id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        return "PlanExecuteRecord{" +
                "id=" + id +
                ",recordNumber=" + recordNumber +
                ",executeOpType=" + executeOpType +
                ",executeStatus="+executeStatus+
                ", actAmount=" + actAmount +
                ", accurateMatch=" + accurateMatch +
                ", originalRecordId=" + originalRecordId +
                ", relateRecordId=" + relateRecordId +
                ", deleteStatus=" + deleteStatus +
                ", actAmount=" + actAmount +
                '}';
    }

    /**
     * Converts this record's own actAmount through the overload below.
     */
    public BigDecimal getReportActAmount() {
        return getReportActAmount(this.actAmount);
    }

    /**
     * Converts an amount held in units of one into the amount unit of the report data; without
     * reportData the amount comes back unchanged. The AmountUnit constant's name is looked up in
     * AmountUnitEnum, so both enums must share that name or Enum.valueOf throws
     * IllegalArgumentException.
     */
    public BigDecimal getReportActAmount(BigDecimal actAmt) {
        if (reportData == null) {
            return actAmt;
        }
        AmountUnit amountUnit = reportData.getAmountUnit();
        BigDecimal realAmount = AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()), actAmt);
        return realAmount;
    }

    public boolean isAccurateMatch() {
        return accurateMatch;
    }

    /**
     * Lazily creates an empty list on first read, so callers can add matched dimension ids
     * directly and never receive null, even after setting null; a list passed to the setter is
     * kept and shared.
     */
    public List<Long> getDetailMatchedDimIdS() {
        if (Objects.isNull(detailMatchedDimIdS)) {
            detailMatchedDimIdS = new ArrayList<>(1);
        }
        return detailMatchedDimIdS;
    }

    public void setDetailMatchedDimIdS(List<Long> detailMatchedDimIdS) {
        this.detailMatchedDimIdS = detailMatchedDimIdS;
    }

    /**
     * Same lazy creation as getDetailMatchedDimIdS, for ids matched by the floating configuration.
     */
    public List<Long> getFloatMatchedDimIdS() {
        if (Objects.isNull(floatMatchedDimIdS)) {
            floatMatchedDimIdS = new ArrayList<>(1);
        }
        return floatMatchedDimIdS;
    }

    public void setFloatMatchedDimIdS(List<Long> floatMatchedDimIdS) {
        this.floatMatchedDimIdS = floatMatchedDimIdS;
    }

    public BigDecimal getUnReleaseAmt() {
        return unReleaseAmt;
    }

    /**
     * Also recomputes releasedAmt as actAmount minus the new value, so actAmount must already be
     * set: actAmount 100 and unReleaseAmt 30 give releasedAmt 70. A later setReleasedAmt overrides
     * this derived value.
     */
    public void setUnReleaseAmt(BigDecimal unReleaseAmt) {
        this.unReleaseAmt = unReleaseAmt;
        this.releasedAmt = this.actAmount.subtract(this.unReleaseAmt);
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public Long getControlTraceId() {
        return controlTraceId;
    }

    public void setControlTraceId(Long controlTraceId) {
        this.controlTraceId = controlTraceId;
    }

    public List<RecordWithoutHoldingInfo> getRecordWithoutHoldingInfoList() {
        return recordWithoutHoldingInfoList;
    }

    public void setRecordWithoutHoldingInfoList(List<RecordWithoutHoldingInfo> recordWithoutHoldingInfoList) {
        this.recordWithoutHoldingInfoList = recordWithoutHoldingInfoList;
    }

    public void clearMark() {
        this.update = false;
    }

    public List<WaitConsumeInfo> getWaitConsumeInfoList() {
        return waitConsumeInfoList;
    }

    public void setWaitConsumeInfoList(List<WaitConsumeInfo> waitConsumeInfoList) {
        this.waitConsumeInfoList = waitConsumeInfoList;
    }

    public String getDbRouteKey() {
        return dbRouteKey;
    }

    public void setDbRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    /**
     * Only markTempConsume sets this flag; no method here clears it, though a clone inherits it.
     */
    public boolean isTempConsume() {
        return tempConsume;
    }

    public boolean isNotTempConsume(){return !this.tempConsume;}

    public void markTempConsume() {
        this.tempConsume = true;
    }

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public BigDecimal getBeforeReleaseAmt() {
        return beforeReleaseAmt;
    }

    public void setBeforeReleaseAmt(BigDecimal beforeReleaseAmt) {
        this.beforeReleaseAmt = beforeReleaseAmt;
    }

    /**
     * 释放金额，修改未释放金额和释放金额
     *
     * @param releaseAmt 本次释放金额
     */
    public void updateUnReleaseAmt(BigDecimal releaseAmt) {
        // The release is applied in the sign of unReleaseAmt, so the unreleased magnitude shrinks
        // toward zero whatever sign the argument has. releasedAmt must be non-null beforehand,
        // since it is added to or replaced.
        releaseAmt = releaseAmt.abs();
        // Example: unReleaseAmt −100 with release 30 uses −30, giving unReleaseAmt −70 and adding
        // −30 to releasedAmt; a positive 100 with release 30 gives 70 and adds 30.
        if (this.unReleaseAmt.signum() < 0) {
            releaseAmt = releaseAmt.negate();
        }
        // A release larger than what is left, say 150 against 100, takes the else branch; so does
        // any non-zero release when unReleaseAmt is already zero.
        if (this.unReleaseAmt.abs().compareTo(releaseAmt.abs()) >= 0) {
            this.unReleaseAmt = this.unReleaseAmt.subtract(releaseAmt);
            this.releasedAmt = this.releasedAmt.add(releaseAmt);
        } else {
            // Clamps instead of overshooting: nothing stays unreleased and releasedAmt becomes the
            // whole actAmount.
            this.unReleaseAmt = BigDecimal.ZERO;
            this.releasedAmt = this.actAmount;
        }
    }

    /**
     * Indexes matched report data by ReportData id, building a new map on each call; when two
     * entries share an id the first wins, and a null or empty list yields an immutable empty map.
     */
    public Map<Long, ReportData> getMatchedReportDataMap() {
        if (EmptyUtil.isEmpty(matchedReportDataList)) {
            return Collections.emptyMap();
        }

        return matchedReportDataList.stream().collect(Collectors.toMap(ReportData::getId, Function.identity(), (a, b) -> a));
    }

    public PlanExecuteStatus getOriginalExecuteStatus() {
        return originalExecuteStatus;
    }

    public void setOriginalExecuteStatus(PlanExecuteStatus originalExecuteStatus) {
        this.originalExecuteStatus = originalExecuteStatus;
    }

    public Boolean getOriginalDeleteStatus() {
        return originalDeleteStatus;
    }

    public void setOriginalDeleteStatus(Boolean originalDeleteStatus) {
        this.originalDeleteStatus = originalDeleteStatus;
    }

    public BigDecimal getReleasedAmt() {
        return releasedAmt;
    }

    public void setReleasedAmt(BigDecimal releasedAmt) {
        this.releasedAmt = releasedAmt;
    }

    public Long getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(Long subjectId) {
        this.subjectId = subjectId;
    }

    /**
     * Remaining is actAmount minus releasedAmt, each first passed through
     * CommonUtils.getValueIfNull. For a non-negative actAmount, 100 − 100 = 0 is fully released
     * and 100 − 60 = 40 is not; for a negative actAmount the test flips to remaining ≥ 0, so −100
     * − (−60) = −40 is not fully released while −100 − (−100) = 0 is.
     */
    public boolean isAllRelease() {
        BigDecimal currentActAmt = CommonUtils.getValueIfNull(this.actAmount);
        BigDecimal currentReleaseAmt = CommonUtils.getValueIfNull(this.releasedAmt);
        BigDecimal currentRemainAmt = currentActAmt.subtract(currentReleaseAmt);
        //如果为正数,只有剩余金额小于等于0才是全部释放
        return currentActAmt.compareTo(BigDecimal.ZERO) >= 0 ? currentRemainAmt.compareTo(BigDecimal.ZERO) <= 0 :
        currentRemainAmt.compareTo(BigDecimal.ZERO) >= 0;
    }

    public boolean isNotAllRelease() {
        return !isAllRelease();
    }
}
