/*
 * Collects the pending changes to one control request's detail lines, keyed by plan data ID
 * (reportDataId); each line holds a lock execute amount and a fact execute amount. Callers create
 * an instance through newInstance with an operation type. They then fill lines by overwriting them
 * from an AmountInfo or by accumulating into them with the add methods, and they drop lines with
 * clear and remove. Every mutation that touches amounts sets amtChanged, and update reads that
 * flag on the incoming instance to decide whether to replace its own detail map or only copy the
 * request status. Equality and hashing use requestId alone.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ControlRequestStatus;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.service.IUpdateEntity;
import kd.tmc.fpm.business.utils.CommonUtils;

/**
 * @description: 控制申请更新,一个申请存在多条明细信息
 */
public class ControlRequestUpdateInfo implements IUpdateEntity<ControlRequestUpdateInfo> {

    /**
     * 申请主表ID
     */
    private Long id;

    /**
     * 申请ID
     */
    private Long requestId;

    /**
     * 申请单状态
     */
    private ControlRequestStatus controlRequestStatus = ControlRequestStatus.INIT;

    /**
     * 管控操作类型
     */
    private PlanExecuteOpType planExecuteOpType;

    /**
     * 明细更新，按计划数据ID分组
     */
    private Map<Long, ControlRequestDetailUpdateInfo> controlRequestDetailUpdateInfoMap = new HashMap<>(256);

    /**
     * 是否有金额变更
     */
    private boolean amtChanged;


    /**
     * 获取一个对象
     *
     * @param planExecuteOpType
     * @return
     */
    public static ControlRequestUpdateInfo newInstance(PlanExecuteOpType planExecuteOpType) {
        // The status starts as INIT from the field initializer and the detail map starts empty; id
        // and requestId stay null until they are set.
        ControlRequestUpdateInfo controlRequestUpdateInfo = new ControlRequestUpdateInfo();
        controlRequestUpdateInfo.setPlanExecuteOpType(planExecuteOpType);

        return controlRequestUpdateInfo;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public ControlRequestStatus getControlRequestStatus() {
        return controlRequestStatus;
    }

    public void setControlRequestStatus(ControlRequestStatus controlRequestStatus) {
        this.controlRequestStatus = controlRequestStatus;
    }

    /**
     * 根据金额信息更新申请
     *
     * @param amountInfo
     */
    public void updateByAmountInfo(ControlAmountCache.AmountInfo amountInfo) {
        // Overwrites both amounts of the line for this plan data ID with the actual and lock diff
        // amounts instead of adding to them. For example, a line that had accumulated a lock
        // amount of 100 ends with 30 if getLockDiffAmt returns 30. A line that already exists
        // keeps its reportId, because reportId is only used when computeIfAbsent creates the line.
        Long reportDataId = amountInfo.getReportDataId();
        Long reportId = amountInfo.getReportId();

        // Set before any check, so even an AmountInfo whose diffs are zero marks the request as
        // changed.
        amtChanged = true;
        ControlRequestDetailUpdateInfo controlRequestDetailUpdateInfo = controlRequestDetailUpdateInfoMap.computeIfAbsent(reportDataId,
                k -> new ControlRequestDetailUpdateInfo(reportDataId, reportId));
        controlRequestDetailUpdateInfo.setFactExecuteAmt(amountInfo.getActDiffAmt());
        controlRequestDetailUpdateInfo.setLockExecuteAmt(amountInfo.getLockDiffAmt());
    }

    /**
     * 在明细中添加占用执行金额
     *
     * @param reportDataId
     * @param lockExecuteAmt
     */
    public void addLockExecuteAmt(Long reportDataId, Long reportId, BigDecimal lockExecuteAmt) {
        // Returns without creating a line or setting amtChanged when EmptyUtil reports the amount
        // as empty.
        if (EmptyUtil.isEmpty(lockExecuteAmt)) {
            return;
        }

        amtChanged = true;
        // Creates the line with zero amounts the first time this plan data ID is seen, so repeated
        // calls accumulate: adding 50 and then 20 leaves a lock amount of 70.
        ControlRequestDetailUpdateInfo controlRequestDetailUpdateInfo = controlRequestDetailUpdateInfoMap.computeIfAbsent(reportDataId,
                k -> new ControlRequestDetailUpdateInfo(reportDataId, reportId));
        // Fills in the report ID only if the existing line has none, for instance a line added
        // through addControlRequestDetailUpdateInfo or created with a null reportId; a line that
        // already has a report ID keeps it.
        if (EmptyUtil.isEmpty(controlRequestDetailUpdateInfo.getReportId())) {
            controlRequestDetailUpdateInfo.setReportId(reportId);
        }
        controlRequestDetailUpdateInfo.addLockExecuteAmt(lockExecuteAmt);
    }

    /**
     * 在明细中添加实际占用执行金额
     *
     * @param reportDataId
     * @param factExecuteAmt
     */
    public void addFactExecuteAmt(Long reportDataId, Long reportId, BigDecimal factExecuteAmt) {
        // Same flow as addLockExecuteAmt, applied to the fact execute amount; the line's lock
        // amount is left untouched.
        if (EmptyUtil.isEmpty(factExecuteAmt)) {
            return;
        }
        amtChanged = true;
        ControlRequestDetailUpdateInfo controlRequestDetailUpdateInfo = controlRequestDetailUpdateInfoMap.computeIfAbsent(reportDataId,
                k -> new ControlRequestDetailUpdateInfo(reportDataId, reportId));
        if (EmptyUtil.isEmpty(controlRequestDetailUpdateInfo.getReportId())) {
            controlRequestDetailUpdateInfo.setReportId(reportId);
        }
        controlRequestDetailUpdateInfo.addFactExecuteAmt(factExecuteAmt);
    }

    /**
     * 新增明细变更信息
     *
     * @param detailUpdateInfo
     */
    public void addControlRequestDetailUpdateInfo(ControlRequestDetailUpdateInfo detailUpdateInfo) {
        // Stores the given line as is under its own reportDataId and replaces any line already
        // held for that ID without merging amounts; amtChanged is not set here.
        Long reportDataId = detailUpdateInfo.getReportDataId();
        controlRequestDetailUpdateInfoMap.put(reportDataId, detailUpdateInfo);
    }

    /**
     * Marks the request as changed even though no lines remain, so a later update from this
     * instance empties the target's detail map instead of leaving it as it was.
     */
    public void clear() {
        amtChanged = true;
        controlRequestDetailUpdateInfoMap.clear();
    }

    /**
     * Ignores an empty ID; otherwise sets amtChanged even when no line exists for that ID.
     */
    public void remove(Long reportDataId) {
        if (EmptyUtil.isEmpty(reportDataId)) {
            return;
        }
        amtChanged = true;
        controlRequestDetailUpdateInfoMap.remove(reportDataId);
    }

    public boolean isAmtChanged() {
        return amtChanged;
    }

    /**
     * The only way to reset the flag to false; every other method in this class that touches it
     * sets it to true.
     */
    public void setAmtChanged(boolean amtChanged) {
        this.amtChanged = amtChanged;
    }

    /**
     * Returns zero for a plan data ID with no line, so callers need no null check before doing
     * arithmetic.
     */
    public BigDecimal getLockExecuteAmt(Long reportDataId) {
        ControlRequestDetailUpdateInfo controlRequestDetailUpdateInfo = controlRequestDetailUpdateInfoMap.get(reportDataId);
        if (EmptyUtil.isEmpty(controlRequestDetailUpdateInfo)) {
            return BigDecimal.ZERO;
        }
        return controlRequestDetailUpdateInfo.getLockExecuteAmt();
    }

    public BigDecimal getFactExecuteAmt(Long reportDataId) {
        ControlRequestDetailUpdateInfo controlRequestDetailUpdateInfo = controlRequestDetailUpdateInfoMap.get(reportDataId);
        if (EmptyUtil.isEmpty(controlRequestDetailUpdateInfo)) {
            return BigDecimal.ZERO;
        }
        return controlRequestDetailUpdateInfo.getFactExecuteAmt();
    }

    /**
     * Returns the map's live key view, not a copy, so removing a key from it removes that line
     * from this request.
     */
    public Set<Long> getReportDataIds() {
        return controlRequestDetailUpdateInfoMap.keySet();
    }

    /**
     * Builds a new list sorted by report ID; lines that share a report ID keep the map's
     * unspecified relative order. Every line needs a non-null reportId, or the natural-order
     * comparator throws a NullPointerException.
     */
    public List<ControlRequestDetailUpdateInfo> getControlRequestDetailUpdateInfos() {
        return controlRequestDetailUpdateInfoMap.values()
                .stream().sorted(Comparator.comparing(ControlRequestDetailUpdateInfo::getReportId))
                .collect(Collectors.toList());
    }

    public PlanExecuteOpType getPlanExecuteOpType() {
        return planExecuteOpType;
    }

    public void setPlanExecuteOpType(PlanExecuteOpType planExecuteOpType) {
        this.planExecuteOpType = planExecuteOpType;
    }

    /**
     * Prints requestId, status, operation type and the detail lines passed through
     * CommonUtils.getSubListForSize with a size of 3; id and amtChanged are left out.
     */
    @Override
    public String toString() {
        return "ControlRequestUpdateInfo{" +
                "requestId=" + requestId +
                ", controlRequestStatus=" + controlRequestStatus +
                ", controlRequestDetailUpdateInfo=" + CommonUtils.getSubListForSize(new ArrayList<>(controlRequestDetailUpdateInfoMap.values()), 3) +
                ", planExecuteOpType=" + planExecuteOpType +
                '}';
    }

    /**
     * Only requestId takes part, so two instances built for the same request compare equal
     * whatever their details or status.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ControlRequestUpdateInfo that = (ControlRequestUpdateInfo) o;
        return Objects.equals(requestId, that.requestId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(requestId);
    }

    /**
     * Always copies the incoming status, but replaces the detail lines wholesale only when the
     * incoming instance has amtChanged set. The map is cleared and refilled with the incoming line
     * objects themselves, so later changes to those lines are visible through both instances. This
     * instance's own amtChanged flag is not touched.
     */
    @Override
    public void update(ControlRequestUpdateInfo controlRequestUpdateInfo) {
        setControlRequestStatus(controlRequestUpdateInfo.getControlRequestStatus());
        if (!controlRequestUpdateInfo.amtChanged) {
            return;
        }
        controlRequestDetailUpdateInfoMap.clear();
        controlRequestDetailUpdateInfoMap.putAll(controlRequestUpdateInfo.controlRequestDetailUpdateInfoMap);
    }

    /**
     * 申请明细更新
     */
    public static class ControlRequestDetailUpdateInfo {


        /**
         * Plan data ID, also used as this line's key in the owning request's map.
         */
        private Long reportDataId;


        /**
         * 占用执行金额
         */
        private BigDecimal lockExecuteAmt;

        /**
         * 实际执行金额
         */
        private BigDecimal factExecuteAmt;
        /**
         * Report that the plan data belongs to; it is the sort key in
         * getControlRequestDetailUpdateInfos.
         */
        private Long reportId;

        /**
         * Both amounts start at zero so addLockExecuteAmt and addFactExecuteAmt can add to them
         * without a null check.
         */
        public ControlRequestDetailUpdateInfo(Long reportDataId, Long reportId) {
            this.reportDataId = reportDataId;
            this.reportId = reportId;

            this.lockExecuteAmt = BigDecimal.ZERO;
            this.factExecuteAmt = BigDecimal.ZERO;
        }

        public Long getReportDataId() {
            return reportDataId;
        }

        public void setReportDataId(Long reportDataId) {
            this.reportDataId = reportDataId;
        }

        public BigDecimal getLockExecuteAmt() {
            return lockExecuteAmt;
        }

        /**
         * BigDecimal is immutable, so the field is replaced with a new sum; the incoming value
         * goes through CommonUtils.getValueIfNull first.
         */
        public void addLockExecuteAmt(BigDecimal lockExecuteAmt) {
            this.lockExecuteAmt = this.lockExecuteAmt.add(CommonUtils.getValueIfNull(lockExecuteAmt));
        }

        public BigDecimal getFactExecuteAmt() {
            return factExecuteAmt;
        }

        public void addFactExecuteAmt(BigDecimal factExecuteAmt) {
            this.factExecuteAmt = this.factExecuteAmt.add(CommonUtils.getValueIfNull(factExecuteAmt));
        }

        /**
         * Replaces the accumulated amount rather than adding to it; updateByAmountInfo uses this
         * path.
         */
        public void setLockExecuteAmt(BigDecimal lockExecuteAmt) {
            this.lockExecuteAmt = lockExecuteAmt;
        }

        public void setFactExecuteAmt(BigDecimal factExecuteAmt) {
            this.factExecuteAmt = factExecuteAmt;
        }

        public Long getReportId() {
            return reportId;
        }

        public void setReportId(Long reportId) {
            this.reportId = reportId;
        }

        @Override
        public String toString() {
            return "ControlRequestDetailUpdateInfo{" +
                    "reportDataId=" + reportDataId +
                    ", lockExecuteAmt=" + lockExecuteAmt.toPlainString() +
                    ", factExecuteAmt=" + factExecuteAmt.toPlainString() +
                    '}';
        }
    }

}
