/*
 * Carries one plan execution request through matching and control: the bill and its match rule,
 * the amount and exchange rate, and the match state built against report data. Many getters fill
 * their value on first use. List getters create empty lists, the detail and float dimension ids
 * are derived from detailDimBitMap and dimensionInfoBean, and getDetailMatchInfo reads the matched
 * dimension values from reportData, so reportData must be set before those derivations run. copy
 * makes a clone with the match state reset for a new match. getReportActAmount and
 * getExecuteActAmount turn the stored amount into the report amount and the execution amount.
 */
package kd.tmc.fpm.business.mvc.service.params;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.utils.AmountUtil;

import org.apache.commons.collections4.MapUtils;

/**
 * @description 计划执行实体
 * 构建一条计划执行
 */
public class ControlExecuteParam implements Serializable, Cloneable {

    /**
     * This logger is used only by the clone fallback.
     */
    private static Log logger = LogFactory.getLog(ControlExecuteParam.class);
    private BillBizInfo billBizInfo;

    private BillMatchRule matchRule;
    /**
     * 记录系统id
     */
    private Long systemId;
    /**
     * 业务操作名称
     */
    private String bizOpName;

    /**
     * 报表组织
     */
    private Long reportOrgId;

    private BigDecimal actAmount;

    private PlanExecuteOpType opType;

    /**
     * 是否是删除单据
     * true：删除单据
     */
    private Boolean deleteStatus;

    private String uniqueId;

    /**
     * This is a lazy cache from template dimension to the value reportData holds for it, filled by
     * getDetailMatchInfo while it is empty.
     */
    private Map<TemplateDim, Object> detailMatchInfo = new HashMap<>(16);

    private List<ReportData> matchedReportDataList;

    private List<ReportData> matchedSameReportDataList;

    /**
     * Both lists start empty and, while still empty, are derived on read: detail ids come from
     * detailDimBitMap and float ids come from dimensionInfoBean.
     */
    private List<Long> detailMatchedDimIdS = new ArrayList<>(8);
    private List<Long> floatMatchedDimIdS = new ArrayList<>(8);

    private ReportData reportData;

    private Long reportTypeId;

    private boolean accurateMatch;

    private BigDecimal rate;

    private Date rateDate;

    private PlanExecuteRecord originalPlanExecuteRecord;

    private List<PlanExecuteRecord> relatePlanExecuteRecordList;

    private List<ReportData> relateReportDataList;

    private boolean exchanged;

    private String mergeKey;

    private BillDimensionMatchInfo billDimensionMatchInfo;

    /**
     * It starts at zero so addConcurrentWriteAmt can add to it without a null check.
     */
    private BigDecimal concurrentWriteAmt = BigDecimal.ZERO;

    private Long subjectId;

    /**
     * The setter ignores empty lists, so this field stays non-null unless clone or copy replaces
     * it.
     */
    private List<ReportData> optionalMaybeNeedReportDataList = new ArrayList<>(32);

    private BitMap<Long, Long> detailDimBitMap;

    private DimensionInfoBean dimensionInfoBean;

    private String failedCause;

    public BillBizInfo getBillBizInfo() {
        return billBizInfo;
    }

    public void setBillBizInfo(BillBizInfo billBizInfo) {
        this.billBizInfo = billBizInfo;
    }

    public BillMatchRule getMatchRule() {
        return matchRule;
    }

    public void setMatchRule(BillMatchRule matchRule) {
        this.matchRule = matchRule;
    }

    public BigDecimal getActAmount() {
        return CommonUtils.getValueIfNull(actAmount);
    }

    public void setActAmount(BigDecimal actAmount) {
        this.actAmount = actAmount;
    }

    /**
     * Passing true makes getExecuteActAmount return the amount without applying the rate. Passing
     * false does not clear a mark set earlier.
     */
    public void setActAmount(BigDecimal actAmount, boolean exchanged) {
        this.actAmount = actAmount;
        if (exchanged) {
            markExchanged();

        }
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public String getBizOpName() {
        return bizOpName;
    }

    public void setBizOpName(String bizOpName) {
        this.bizOpName = bizOpName;
    }

    public PlanExecuteOpType getOpType() {
        return opType;
    }

    public void setOpType(PlanExecuteOpType opType) {
        this.opType = opType;
    }

    public Boolean getDeleteStatus() {
        return deleteStatus;
    }

    public void setDeleteStatus(Boolean deleteStatus) {
        this.deleteStatus = deleteStatus;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    @Override
    public ControlExecuteParam clone() {
        try {
            // Object.clone gives a shallow copy, so maps, lists, reportData and the bitmap are
            // shared with this instance until copy replaces them.
            ControlExecuteParam record = (ControlExecuteParam) super.clone();
            return record;
        } catch (CloneNotSupportedException e) {
            logger.error(e);
            // The fallback is a blank instance, not a copy of this one.
            return new ControlExecuteParam();
        }
    }

    public Map<TemplateDim, Object> getDetailMatchInfo() {
        // The map is rebuilt only while it is empty, so an empty result is computed again on every
        // call.
        if (MapUtils.isEmpty(detailMatchInfo)) {
            // This is the union of detail and float dimension ids; duplicates between the two
            // lists fall away in the set.
            Set<Long> detailMatchedDimIdS = new HashSet<>(getDetailMatchedDimIdS());
            detailMatchedDimIdS.addAll(getFloatMatchedDimIdS());
            if (EmptyUtil.isEmpty(detailMatchedDimIdS)) {
                return detailMatchInfo;
            }
            // The dimension list and the value list of reportData are read index by index, so
            // position i of one belongs to position i of the other. Example: dims [1, 2, 7],
            // values [A, B, C] and ids {7} give {dim 7: C}.
            List<TemplateDim> dimList = reportData.getDimList();
            List<Object> dataDimValList = reportData.getDimValList();
            for (int i = 0; i < dimList.size(); i++) {
                TemplateDim templateDim = dimList.get(i);
                Long dimensionId = templateDim.getDimensionId();
                if (detailMatchedDimIdS.contains(dimensionId)) {
                    detailMatchInfo.put(templateDim, dataDimValList.get(i));
                }
            }
        }
        return detailMatchInfo;
    }

    public void setDetailMatchInfo(Map<TemplateDim, Object> detailMatchInfo) {
        // An empty argument is ignored, so this setter cannot clear the map;
        // reBuildDetailDimensionInfo does that.
        if (MapUtils.isEmpty(detailMatchInfo)) {
            return;
        }
        this.detailMatchInfo = detailMatchInfo;
    }

    public List<ReportData> getMatchedReportDataList() {
        if (Objects.isNull(matchedReportDataList)) {
            this.matchedReportDataList = new ArrayList<>(2);
        }
        return matchedReportDataList;
    }

    public void setMatchedReportDataList(List<ReportData> matchedReportDataList) {
        // The list is passed through CommonUtils.getDistinctList keyed by ReportData id before it
        // is stored.
        this.matchedReportDataList = CommonUtils.getDistinctList(matchedReportDataList, ReportData::getId);
    }

    public List<Long> getDetailMatchedDimIdS() {
        // While the list is empty and the bitmap holds entries, the ids are taken from the bitmap
        // keys for the current reportData id and kept in the field. This path needs reportData to
        // be set.
        if (EmptyUtil.isEmpty(detailMatchedDimIdS) && (Objects.nonNull(detailDimBitMap)
                && !detailDimBitMap.isEmpty())) {
            detailMatchedDimIdS =  new ArrayList<>(detailDimBitMap.getKeys(reportData.getId()));
        }
        return detailMatchedDimIdS;
    }

    public void setDetailMatchedDimIdS(List<Long> detailMatchedDimIdS) {
        if (EmptyUtil.isEmpty(detailMatchedDimIdS)) {
            return;
        }
        this.detailMatchedDimIdS = detailMatchedDimIdS;
    }

    public List<Long> getFloatMatchedDimIdS() {
        if (EmptyUtil.isEmpty(floatMatchedDimIdS) && Objects.nonNull(dimensionInfoBean)) {
            List<Long> dimensionIdList = dimensionInfoBean.getDimensionIdList();
            // Float dimensions are the ids after the first four of the bean's list. Example: [10,
            // 11, 12, 13, 14, 15] gives [14, 15]. With four or fewer ids the list stays empty and
            // is checked again on the next call. subList returns a view backed by the bean's list.
            floatMatchedDimIdS = dimensionIdList.size() > 4 ? dimensionIdList.subList(4, dimensionIdList.size()) : floatMatchedDimIdS;
        }
        return floatMatchedDimIdS;
    }

    public void setFloatMatchedDimIdS(List<Long> floatMatchedDimIdS) {
        if (EmptyUtil.isEmpty(floatMatchedDimIdS)) {
            return;
        }
        this.floatMatchedDimIdS = floatMatchedDimIdS;
    }

    public ReportData getReportData() {
        return reportData;
    }

    public void setReportData(ReportData reportData) {
        this.reportData = reportData;
    }

    public boolean isAccurateMatch() {
        return accurateMatch;
    }

    public void setAccurateMatch(boolean accurateMatch) {
        this.accurateMatch = accurateMatch;
    }

    public BigDecimal getRate() {
        // Callers read a rate of one when none is set, but the amount getters below check the raw
        // field for null instead.
        return Objects.isNull(rate) ? BigDecimal.ONE : rate;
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

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public PlanExecuteRecord getOriginalPlanExecuteRecord() {
        return originalPlanExecuteRecord;
    }

    public void setOriginalPlanExecuteRecord(PlanExecuteRecord originalPlanExecuteRecord) {
        this.originalPlanExecuteRecord = originalPlanExecuteRecord;
    }

    public List<PlanExecuteRecord> getRelatePlanExecuteRecordList() {
        if (Objects.isNull(relatePlanExecuteRecordList)) {
            // Collections.emptyList is immutable, so callers cannot add to this result until a
            // list is set. relateReportDataList, in contrast, creates and stores a mutable list.
            return Collections.emptyList();
        }
        return relatePlanExecuteRecordList;
    }

    public void setRelatePlanExecuteRecordList(List<PlanExecuteRecord> relatePlanExecuteRecordList) {
        this.relatePlanExecuteRecordList = relatePlanExecuteRecordList;
    }

    public List<ReportData> getRelateReportDataList() {
        if (Objects.isNull(relateReportDataList)) {
            relateReportDataList = new ArrayList<>(128);
        }
        return relateReportDataList;
    }

    public void setRelateReportDataList(List<ReportData> relateReportDataList) {
        this.relateReportDataList = CommonUtils.getDistinctList(relateReportDataList, ReportData::getId);
    }

    public String getMergeKey() {
        return mergeKey;
    }

    public void setMergeKey(String mergeKey) {
        this.mergeKey = mergeKey;
    }

    public BillDimensionMatchInfo getBillDimensionMatchInfo() {
        return billDimensionMatchInfo;
    }

    public void setBillDimensionMatchInfo(BillDimensionMatchInfo billDimensionMatchInfo) {
        this.billDimensionMatchInfo = billDimensionMatchInfo;
    }

    public BigDecimal getConcurrentWriteAmt() {
        return concurrentWriteAmt;
    }

    public void setConcurrentWriteAmt(BigDecimal concurrentWriteAmt) {
        this.concurrentWriteAmt = concurrentWriteAmt;
    }

    public void addConcurrentWriteAmt(BigDecimal concurrentWriteAmt) {
        // A null argument goes through CommonUtils.getValueIfNull before it is added to the
        // running total.
        this.concurrentWriteAmt = this.concurrentWriteAmt.add(CommonUtils.getValueIfNull(concurrentWriteAmt));
    }

    public void markExchanged() {
        exchanged = true;
    }

    public Long getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(Long subjectId) {
        this.subjectId = subjectId;
    }

    public List<ReportData> getOptionalMaybeNeedReportDataList() {
        return optionalMaybeNeedReportDataList;
    }

    public BitMap<Long, Long> getDetailDimBitMap() {
        return detailDimBitMap;
    }

    public void setDetailDimBitMap(BitMap<Long, Long> detailDimBitMap) {
        this.detailDimBitMap = detailDimBitMap;
    }

    public DimensionInfoBean getDimensionInfoBean() {
        return dimensionInfoBean;
    }

    public void setDimensionInfoBean(DimensionInfoBean dimensionInfoBean) {
        this.dimensionInfoBean = dimensionInfoBean;
    }

    public boolean matchedDetail(){
        // This uses the same test as getDetailMatchedDimIdS and getDetailReportDataList to decide
        // whether bitmap-based detail data exists.
        return Objects.nonNull(detailDimBitMap) && !detailDimBitMap.isEmpty();
    }

    public void setOptionalMaybeNeedReportDataList(List<ReportData> optionalMaybeNeedReportDataList) {
        if (EmptyUtil.isEmpty(optionalMaybeNeedReportDataList)) {
            return;
        }
        this.optionalMaybeNeedReportDataList = optionalMaybeNeedReportDataList;
    }

    public List<ReportData> getMatchedSameReportDataList() {
        if (Objects.isNull(matchedSameReportDataList)) {
            matchedSameReportDataList = new ArrayList<>(64);
        }
        return matchedSameReportDataList;
    }


    public String getFailedCause() {
        return failedCause;
    }

    public void setFailedCause(String failedCause) {
        this.failedCause = failedCause;
    }

    public boolean isFailed() {
        // A request counts as failed as soon as failedCause holds a non-empty text.
        return EmptyUtil.isNoEmpty(failedCause);
    }

    public void setMatchedSameReportDataList(List<ReportData> matchedSameReportDataList) {
        this.matchedSameReportDataList = matchedSameReportDataList;
    }

    public List<ReportData> getDetailReportDataList(){
        BitMap<Long, Long> detailDimBitMap = getDetailDimBitMap();
        if (Objects.isNull(detailDimBitMap) || detailDimBitMap.isEmpty()) {
            return Collections.emptyList();
        }
        // Report data ids are the bitmap values; they filter both matched lists.
        Set<Long> detailReportDataIds = detailDimBitMap.values();
        // Entries from the same-report list come first, then those from the matched list. The
        // union is then deduplicated by id through getDistinctList.
        List<ReportData> detailReportDataList = getMatchedSameReportDataList().stream()
                .filter(rd -> detailReportDataIds.contains(rd.getId())).collect(Collectors.toList());
        detailReportDataList.addAll(getMatchedReportDataList().stream()
                .filter(rd -> detailReportDataIds.contains(rd.getId())).collect(Collectors.toList()));
        detailReportDataList = CommonUtils.getDistinctList(detailReportDataList, ReportData::getId);
        return detailReportDataList;
    }


    public void reBuildDetailDimensionInfo() {
        // clear acts on the list object held, which may be the one given to
        // setDetailMatchedDimIdS. floatMatchedDimIdS is not cleared, so rebuilt info still
        // includes any float ids already derived.
        detailMatchedDimIdS.clear();
        detailMatchInfo.clear();
        // With both caches emptied, this reloads the detail ids from the bitmap, if one is set,
        // and rebuilds the map from reportData.
        getDetailMatchInfo();
    }

    @Override
    public String toString() {
        // Only the bill, rule, operation name, org, raw amount and merge key are printed.
        return "ControlExecuteParam{" +
                "billBizInfo=" + billBizInfo +
                ", matchRule=" + matchRule +
                ", bizOpName='" + bizOpName + '\'' +
                ", reportOrgId=" + reportOrgId +
                ", actAmount=" + actAmount +
                ", mergeKey=" + mergeKey +
                '}';
    }

    /**
     * Keeps bill, rule, amount and other scalars, and resets all match state so the copy can be
     * matched on its own. The rate is cleared to null, so getReportActAmount and
     * getExecuteActAmount on the copy return the real amount until a rate is set.
     */
    public ControlExecuteParam copy() {
        // Every match-state field that a fresh match fills is reset below.
        // matchedSameReportDataList, the relate lists and billDimensionMatchInfo stay shared with
        // this instance.
        ControlExecuteParam controlExecuteParam = this.clone();
        controlExecuteParam.detailMatchInfo = new HashMap<>(16);
        controlExecuteParam.matchedReportDataList = new ArrayList<>(16);
        controlExecuteParam.detailMatchedDimIdS = new ArrayList<>(16);
        controlExecuteParam.floatMatchedDimIdS = new ArrayList<>(16);
        controlExecuteParam.reportData = null;
        controlExecuteParam.accurateMatch = false;
        // A null rate leaves both converted amounts at the real amount until a rate is set.
        controlExecuteParam.setRate(null);
        controlExecuteParam.setRateDate(null);
        controlExecuteParam.setMergeKey(this.mergeKey);
        controlExecuteParam.setSubjectId(this.subjectId);
        controlExecuteParam.optionalMaybeNeedReportDataList = new ArrayList<>(8);
        controlExecuteParam.setDimensionInfoBean(null);
        controlExecuteParam.detailDimBitMap = null;
        controlExecuteParam.failedCause = null;
        return controlExecuteParam;
    }

    public BigDecimal getReportActAmount() {
        // The result follows three cases: no rate gives the real amount, no reportData gives
        // amount × rate, and otherwise the amount is converted from unit ONE to the report's unit
        // and then multiplied. Example: amount 100 with rate 7 and no reportData gives 700. The
        // exchanged mark is not checked here.
        BigDecimal realAmount = getActAmount();
        if (Objects.isNull(rate)) {
            return realAmount;
        }

        if (Objects.isNull(reportData)) {
            return realAmount.multiply(rate);
        }
        AmountUnit amountUnit = reportData.getAmountUnit();
        // AmountUnitEnum.valueOf looks up the constant by the report unit's name, so it throws
        // IllegalArgumentException when AmountUnitEnum has no constant of that name.
        realAmount = AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()), getActAmount());
        return realAmount.multiply(rate);
    }

    public BigDecimal getExecuteActAmount(){
        // An amount marked as exchanged, or one with no rate, is returned as is; otherwise it is
        // multiplied by the rate. Example: amount 100 with rate 0.5 gives 50, but after
        // setActAmount(100, true) it gives 100.
        BigDecimal actAmount = getActAmount();
        if (this.exchanged) {
            return actAmount;
        }
        if (Objects.isNull(this.rate)) {
            return actAmount;
        }
        return actAmount.multiply(this.rate);
    }

}
