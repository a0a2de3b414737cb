/*
 * Tracks, per report data id, running lock and actual amount differences plus the system id each
 * report data came from. Entries must be created by an init method before updateLockAmount or
 * updateActAmount, which otherwise throw. Updates add deltas and flag the entry; getUpdateData
 * returns only flagged entries with a nonzero net change, and copy gives an independent cache.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.report.ReportData;

public class ControlAmountCache {


    /**
     * Keyed by report data id; each entry starts with both differences at zero and the update flag
     * off.
     */
    private Map<Long, AmountInfo> amountCache = new HashMap<>(128);

    private Map<Long, Long> reportDataIdSystemIdMap = new HashMap<>(128);


    public void updateLockAmount(Long reportDataId, BigDecimal updateAmount) {
        // Returns before touching the entry when EmptyUtil reports the delta as empty, so such
        // calls neither require init nor set the update flag.
        if (EmptyUtil.isEmpty(updateAmount)) {
            return;
        }
        AmountInfo amountInfo = getAndCheck(reportDataId);
        BigDecimal amount = amountInfo.getLockDiffAmt();
        // Deltas accumulate: starting from zero, +50 then -20 leaves 30. BigDecimal is immutable,
        // so the sum is stored back through the setter.
        amount = amount.add(updateAmount);
        amountInfo.setUpdate(true);
        amountInfo.setLockDiffAmt(amount);
    }

    public void updateActAmount(Long reportDataId, BigDecimal updateAmount) {
        if (EmptyUtil.isEmpty(updateAmount)) {
            return;
        }
        AmountInfo amountInfo = getAndCheck(reportDataId);
        BigDecimal amount = amountInfo.getActDiffAmt();
        amount = amount.add(updateAmount);
        amountInfo.setUpdate(true);
        amountInfo.setActDiffAmt(amount);
    }

    /**
     * Entries are copied into fresh objects, so later updates on one cache do not reach the other.
     */
    public ControlAmountCache copy() {
        ControlAmountCache controlAmountCache = new ControlAmountCache();
        for (Map.Entry<Long, AmountInfo> entry : amountCache.entrySet()) {
            Long reportDataId = entry.getKey();
            AmountInfo amountInfo = entry.getValue();
            controlAmountCache.amountCache.putIfAbsent(reportDataId, amountInfo.copy());
        }
        controlAmountCache.reportDataIdSystemIdMap.putAll(reportDataIdSystemIdMap);
        return controlAmountCache;
    }

    public BigDecimal getAvailableLockAmt(Long reportDataId) {
        return amountCache.get(reportDataId).getLockDiffAmt();
    }

    public BigDecimal getAvailableActAmt(Long reportDataId) {
        return amountCache.get(reportDataId).getActDiffAmt();
    }

    /**
     * Throwing here turns a missing init into a business exception naming the report data id
     * instead of a later null dereference.
     */
    private AmountInfo getAndCheck(Long reportDataId) {
        AmountInfo amountInfo = amountCache.get(reportDataId);
        if (Objects.isNull(amountInfo)) {
            throw new KDBizException("reportDataId:" + reportDataId + " amountInfo not init");
        }
        return amountInfo;
    }

    /**
     * Registers the matched report data of every execute record in the trace, tagging each with
     * that record's system id.
     */
    public void init(ControlTraceInfo controlTraceInfo) {
        List<PlanExecuteRecord> executeRecordList = controlTraceInfo.getExecuteRecordList();
        for (PlanExecuteRecord planExecuteRecord : executeRecordList) {
            List<ReportData> reportDataList = planExecuteRecord.getMatchedReportDataList();
            init(reportDataList, planExecuteRecord.getSystemId());
        }
    }

    public void init(List<ReportData> reportDataList, Long systemId) {
        for (ReportData reportData : reportDataList) {
            initAmountCache(reportData);
            // If the same id comes in again, computeIfAbsent keeps the existing amounts but the
            // system id is overwritten, so the last registration decides it.
            reportDataIdSystemIdMap.put(reportData.getId(), systemId);
        }
    }

    public void init(ReportData reportData, Long systemId) {
        initAmountCache(reportData);
        reportDataIdSystemIdMap.put(reportData.getId(), systemId);
    }

    /**
     * Both filters matter: an entry updated by +50 and then -50 is flagged but nets to zero, so it
     * is left out.
     */
    public List<AmountInfo> getUpdateData() {
        return amountCache.values().stream()
                .filter(AmountInfo::isUpdate)
                .filter(a -> a.getActDiffAmt().compareTo(BigDecimal.ZERO) != 0
                        || a.getLockDiffAmt().compareTo(BigDecimal.ZERO) != 0)
                .collect(Collectors.toList());
    }

    /**
     * The list is new, but its elements are the live entries, so changing them changes the cache.
     */
    public List<AmountInfo> getAllData() {
        return new ArrayList<>(amountCache.values());
    }

    public Long getSystemId(Long reportDataId) {
        // Unknown ids yield 0 rather than null.
        return reportDataIdSystemIdMap.getOrDefault(reportDataId, 0L);
    }

    private void initAmountCache(ReportData reportData) {
        Long reportDataId = reportData.getId();
        amountCache.computeIfAbsent(reportDataId, key -> createAmountInfo(reportData));
    }

    public AmountInfo createAmountInfo(ReportData reportData) {
        AmountInfo amountInfo = new AmountInfo();
        amountInfo.setUpdate(false);
        amountInfo.setReportDataId(reportData.getId());
        amountInfo.setReportId(reportData.getReportId());
        amountInfo.setLockDiffAmt(BigDecimal.ZERO);
        amountInfo.setActDiffAmt(BigDecimal.ZERO);
        return amountInfo;
    }

    public class AmountInfo {
        private Long reportDataId;
        private Long reportId;
        private BigDecimal lockDiffAmt;
        private BigDecimal ActDiffAmt;
        private boolean update;

        public Long getReportDataId() {
            return reportDataId;
        }

        public void setReportDataId(Long reportDataId) {
            this.reportDataId = reportDataId;
        }

        public Long getReportId() {
            return reportId;
        }

        public void setReportId(Long reportId) {
            this.reportId = reportId;
        }

        public BigDecimal getLockDiffAmt() {
            return lockDiffAmt;
        }

        public void setLockDiffAmt(BigDecimal lockDiffAmt) {
            this.lockDiffAmt = lockDiffAmt;
        }

        public BigDecimal getActDiffAmt() {
            return ActDiffAmt;
        }

        public void setActDiffAmt(BigDecimal actDiffAmt) {
            ActDiffAmt = actDiffAmt;
        }

        public boolean isUpdate() {
            return update;
        }

        public void setUpdate(boolean update) {
            this.update = update;
        }

        public AmountInfo copy() {
            AmountInfo amountInfo = new AmountInfo();
            amountInfo.setUpdate(this.isUpdate());
            amountInfo.setActDiffAmt(this.getActDiffAmt());
            amountInfo.setLockDiffAmt(this.getLockDiffAmt());
            amountInfo.setReportId(this.getReportId());
            amountInfo.setReportDataId(this.getReportDataId());
            return amountInfo;
        }

        /**
         * Reads the enclosing cache's map with plain get, so it gives null for an id that was
         * never registered, where the outer getSystemId gives 0.
         */
        public Long getSystemId() {
            return reportDataIdSystemIdMap.get(this.reportDataId);
        }

        @Override
        public String toString() {
            return "AmountInfo{" +
                    "reportDataId=" + reportDataId +
                    ", reportId=" + reportId +
                    ", lockDiffAmt=" + lockDiffAmt +
                    ", ActDiffAmt=" + ActDiffAmt +
                    ", update=" + update +
                    '}';
        }
    }
}
