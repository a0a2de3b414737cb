/*
 * Holds, for one bill's number increase or decrease, the execution records grouped by role: the
 * last effective record, the record finally awaiting release, and lists of unreleased history,
 * pre-occupied, partly released and actually occupied records, plus a per-id amount tally. It only
 * stores what callers put in and computes or links nothing itself. Record and list fields stay
 * null until their setters run, while amountMap exists from construction.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 单据增减号时相关数据
 *
 */
public class ExecuteNumberCancel {
    /**
     * 最后生效的数据记录
     */
    private PlanExecuteRecord planExecuteRecord;

    /**
     * 最终待释放的记录
     */
    private PlanExecuteRecord waitReleasePlanExecuteRecord;

    /**
     * 历史未释放记录
     */
    private List<PlanExecuteRecord> releaseHistoryRecordList;

    /**
     * 预占用列表
     */
    private List<PlanExecuteRecord> preRecordList;

    /**
     * 部分释放记录
     */
    private List<PlanExecuteRecord> releaseRreRecordList;

    /**
     * 实占记录列表
     */
    private List<PlanExecuteRecord> factBackRecordList;

    public PlanExecuteRecord getPlanExecuteRecord() {
        return planExecuteRecord;
    }

    public void setPlanExecuteRecord(PlanExecuteRecord planExecuteRecord) {
        this.planExecuteRecord = planExecuteRecord;
    }

    /**
     * Each list getter returns the stored reference, null if never set, and each setter keeps the
     * caller's list as given, so later changes on either side are shared.
     */
    public List<PlanExecuteRecord> getReleaseHistoryRecordList() {
        return releaseHistoryRecordList;
    }

    public void setReleaseHistoryRecordList(List<PlanExecuteRecord> releaseHistoryRecordList) {
        this.releaseHistoryRecordList = releaseHistoryRecordList;
    }

    public List<PlanExecuteRecord> getPreRecordList() {
        return preRecordList;
    }

    public void setPreRecordList(List<PlanExecuteRecord> preRecordList) {
        this.preRecordList = preRecordList;
    }

    public List<PlanExecuteRecord> getReleaseRreRecordList() {
        return releaseRreRecordList;
    }

    public void setReleaseRreRecordList(List<PlanExecuteRecord> releaseRreRecordList) {
        this.releaseRreRecordList = releaseRreRecordList;
    }

    public PlanExecuteRecord getWaitReleasePlanExecuteRecord() {
        return waitReleasePlanExecuteRecord;
    }

    public void setWaitReleasePlanExecuteRecord(PlanExecuteRecord waitReleasePlanExecuteRecord) {
        this.waitReleasePlanExecuteRecord = waitReleasePlanExecuteRecord;
    }

    /**
     * There is no setter for amountMap, so callers fill it through this returned map; it starts
     * empty with initial capacity 16, keyed by a Long id whose RecordAmount accumulates actual and
     * pre-occupied amounts.
     */
    public Map<Long, RecordAmount> getAmountMap() {
        return amountMap;
    }

    /**
     * 金额
     */
    private Map<Long, RecordAmount> amountMap = new HashMap<>(16);

    public List<PlanExecuteRecord> getFactBackRecordList() {
        return factBackRecordList;
    }

    public void setFactBackRecordList(List<PlanExecuteRecord> factBackRecordList) {
        this.factBackRecordList = factBackRecordList;
    }
}
