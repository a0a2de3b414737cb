/*
 * Collects the plan execution records of the current bill and, one layer per list, those of its
 * upstream bills. Both lists start empty and non-null. Layers added through addUpperPlanRecordInfo
 * keep call order, and empty ones are dropped, so each stored layer holds at least one record.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 控制链路详情：当前单据的执行记录与各层上游单据的执行记录
 */
public class ControlTraceDetailInfo {

    /**
     * 当前单据的执行记录
     */
    private List<PlanRecordInfo> currentPlanRecordInfo = new ArrayList<>(4);

    /**
     * 上游单据的执行记录，按层级由近及远
     */
    private List<List<PlanRecordInfo>> upperPlanRecordInfos = new ArrayList<>(4);

    public List<PlanRecordInfo> getCurrentPlanRecordInfo() {
        return currentPlanRecordInfo;
    }

    public void setCurrentPlanRecordInfo(List<PlanRecordInfo> currentPlanRecordInfo) {
        this.currentPlanRecordInfo = currentPlanRecordInfo;
    }

    public List<List<PlanRecordInfo>> getUpperPlanRecordInfos() {
        return upperPlanRecordInfos;
    }

    /**
     * 追加一层上游单据的执行记录，空层不记录
     */
    public void addUpperPlanRecordInfo(List<PlanRecordInfo> upperPlanRecordInfo) {
        if (EmptyUtil.isEmpty(upperPlanRecordInfo)) {
            return;
        }
        upperPlanRecordInfos.add(upperPlanRecordInfo);
    }

    /**
     * True only when the current list holds at least one record.
     */
    public boolean hasCurrent() {
        return EmptyUtil.isNoEmpty(currentPlanRecordInfo);
    }

    /**
     * Since addUpperPlanRecordInfo skips empty layers, this is true once any non-empty layer has
     * been added that way.
     */
    public boolean hasUpper() {
        return EmptyUtil.isNoEmpty(upperPlanRecordInfos);
    }
}
