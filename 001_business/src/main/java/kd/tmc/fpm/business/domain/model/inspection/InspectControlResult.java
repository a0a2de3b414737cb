/*
 * Collects what a check of plan occupation found for one bill type and operation type. It holds
 * the business bills whose occupation is inconsistent and the plan occupation or execution records
 * that are inconsistent. Both sets start empty and fill through the add methods; isError tests one
 * bill against the collected ones, and hasError reports whether anything was found at all.
 */
package kd.tmc.fpm.business.domain.model.inspection;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;

/**
 * 检查计划占额情况返回结果
 */
public class InspectControlResult {

    /**单据类型*/
    private String entityType;
    /**操作类型*/
    private PlanExecuteOpType planExecuteOpType;
    /**检查出占额情况不一致的单据集合*/
    private Set<BillBizInfo> billBizInfos;
    /**检查出占额情况不一致的计划占用/执行记录集合*/
    private Set<PlanRecordInfo> planRecordInfos;

    public InspectControlResult(String entityType, PlanExecuteOpType planExecuteOpType) {
        this.entityType = entityType;
        this.planExecuteOpType = planExecuteOpType;
        this.billBizInfos = new HashSet<>(128);
        this.planRecordInfos = new HashSet<>(128);
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public PlanExecuteOpType getPlanExecuteOpType() {
        return planExecuteOpType;
    }

    public void setPlanExecuteOpType(PlanExecuteOpType planExecuteOpType) {
        this.planExecuteOpType = planExecuteOpType;
    }

    public Set<BillBizInfo> getBillBizInfos() {
        return billBizInfos;
    }

    public void setBillBizInfos(Set<BillBizInfo> billBizInfos) {
        this.billBizInfos = billBizInfos;
    }

    public Set<PlanRecordInfo> getPlanRecordInfos() {
        return planRecordInfos;
    }

    public void setPlanRecordInfos(Set<PlanRecordInfo> planRecordInfos) {
        this.planRecordInfos = planRecordInfos;
    }

    public void addBillBizInfo(BillBizInfo billBizInfo) {
        this.billBizInfos.add(billBizInfo);
    }

    public void addPlanRecordInfo(PlanRecordInfo planRecordInfo) {
        this.planRecordInfos.add(planRecordInfo);
    }

    /**
     * Input that EmptyUtil judges empty adds nothing, and duplicates collapse because the target
     * is a set.
     */
    public void addPlanRecordInfos(List<PlanRecordInfo> planRecordInfos) {
        if(EmptyUtil.isEmpty(planRecordInfos)) {
            return;
        }
        planRecordInfos.forEach(this::addPlanRecordInfo);
    }

    /**
     * 是否业务单据异常
     * @param billBizInfo
     * @return
     */
    public boolean isError(BillBizInfo billBizInfo) {
        // Membership is decided by BillBizInfo's equals and hashCode.
        return billBizInfos.contains(billBizInfo);
    }

    /**
     * 结果是否异常
     * @return
     */
    public boolean hasError() {
        // True when either set has at least one entry, so a record-only mismatch with no bills
        // still counts as an error.
        return EmptyUtil.isNoEmpty(billBizInfos) || EmptyUtil.isNoEmpty(planRecordInfos);
    }
}
