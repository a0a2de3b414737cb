/*
 * Plain holder for one bill on a control trace: its id, number, entity type and its plan execute
 * records. ControlTracePlanRecordSort reads a list of these and treats each one's list index as
 * its trace level. The record list starts empty rather than null, but the setter can replace it
 * with any list.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.util.ArrayList;
import java.util.List;

/**
 * 控制链路上一张单据的执行信息：单据及其计划执行记录
 */
public class ControlTraceInfo {

    private Long billId;

    private String billNo;

    private String entityType;

    /**
     * 单据在链路体系下的计划执行记录
     */
    private List<PlanExecuteRecord> executeRecordList = new ArrayList<>(8);

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public List<PlanExecuteRecord> getExecuteRecordList() {
        // Returns the live list, so callers can add records to it directly.
        return executeRecordList;
    }

    public void setExecuteRecordList(List<PlanExecuteRecord> executeRecordList) {
        this.executeRecordList = executeRecordList;
    }

    @Override
    public String toString() {
        return "ControlTraceInfo{" +
                "billId=" + billId +
                ", billNo='" + billNo + '\'' +
                ", entityType='" + entityType + '\'' +
                ", executeRecordList=" + executeRecordList +
                '}';
    }
}
