/*
 * Gathers what one control run will persist: new plan execute records, records to update, and
 * amount deltas. New records go into a list in the order added. Updates are keyed by record id, so
 * each id appears once, and a record already queued for insert is never queued for update.
 * getAllPlanExecuteRecordList returns the new records followed by the updates.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 一次控制处理产生的待落库数据：新增的计划执行记录、需修改的计划执行记录及编制数据的金额差量
 */
public class ControlUpdateInfo {

    /**
     * 新增的计划执行记录
     */
    private List<PlanExecuteRecord> savePlanExecuteRecordList = new ArrayList<>(16);

    /**
     * 需要修改的计划执行记录，按记录id去重
     */
    private Map<Long, PlanExecuteRecord> updatePlanExecuteRecordMap = new LinkedHashMap<>(16);

    /**
     * 编制数据的锁定、实际金额差量（含按关联关系重算出的上级数据差量）
     */
    private List<ControlAmountCache.AmountInfo> updateAmountInfoList = new ArrayList<>(16);

    public void addSavePlanExecuteRecord(PlanExecuteRecord planExecuteRecord) {
        if (Objects.isNull(planExecuteRecord)) {
            return;
        }
        // Nothing is deduplicated here: adding the same record twice stores it twice.
        savePlanExecuteRecordList.add(planExecuteRecord);
    }

    /**
     * 加入需要修改的计划执行记录
     *
     * @return 本次是否新加入；记录已在修改或新增列表中时返回false
     */
    public boolean addUpdatePlanExecuteRecord(PlanExecuteRecord planExecuteRecord) {
        if (Objects.isNull(planExecuteRecord)) {
            return false;
        }
        // Checks the insert list first, using equals, so a new record that is changed later is
        // saved once, as an insert.
        if (savePlanExecuteRecordList.contains(planExecuteRecord)) {
            return false;
        }
        // The first object added for an id wins; a later object with the same id is rejected
        // rather than replacing it.
        if (updatePlanExecuteRecordMap.containsKey(planExecuteRecord.getId())) {
            return false;
        }
        updatePlanExecuteRecordMap.put(planExecuteRecord.getId(), planExecuteRecord);
        return true;
    }

    public List<PlanExecuteRecord> getSavePlanExecuteRecordList() {
        // Returns the live list; additions made through it are persisted with the rest.
        return savePlanExecuteRecordList;
    }

    public List<PlanExecuteRecord> getUpdatePlanExecuteRecordList() {
        return new ArrayList<>(updatePlanExecuteRecordMap.values());
    }

    /**
     * 新增与修改的全部计划执行记录
     */
    public List<PlanExecuteRecord> getAllPlanExecuteRecordList() {
        // Builds a new list, but the record objects in it are the same ones held here.
        List<PlanExecuteRecord> list = new ArrayList<>(savePlanExecuteRecordList);
        list.addAll(updatePlanExecuteRecordMap.values());
        return list;
    }

    public List<ControlAmountCache.AmountInfo> getUpdateAmountInfoList() {
        // Returns the live list, which the setter can replace entirely.
        return updateAmountInfoList;
    }

    public void setUpdateAmountInfoList(List<ControlAmountCache.AmountInfo> updateAmountInfoList) {
        this.updateAmountInfoList = updateAmountInfoList;
    }

    @Override
    public String toString() {
        return "ControlUpdateInfo{" +
                "savePlanExecuteRecordList=" + savePlanExecuteRecordList +
                ", updatePlanExecuteRecordList=" + updatePlanExecuteRecordMap.values() +
                ", updateAmountInfoList=" + updateAmountInfoList +
                '}';
    }
}
