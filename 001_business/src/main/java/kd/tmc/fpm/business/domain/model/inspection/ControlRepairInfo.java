/*
 * Gathers what is needed to repair control data for one inspection target: the bill execution log
 * detail entry id, the bill type, and the bill entries and bills recorded against that log entry.
 * LogBillInfo pairs a bill entry id with its bill id, and addLogBillInfo appends such pairs to the
 * list.
 */
package kd.tmc.fpm.business.domain.model.inspection;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.InspectionTargetType;

public class ControlRepairInfo {

    /**检查目标*/
    private InspectionTargetType inspectionTargetType;

    /**单据执行情况 分录id*/
    private Long logDetailEntryId;

    /**单据类型*/
    private String entityType;

    /**记录的单据信息*/
    private List<LogBillInfo> logBillInfoList;

    /**
     * Leaves the list null, so addLogBillInfo throws NullPointerException unless
     * setLogBillInfoList has been called first.
     */
    public ControlRepairInfo(){}

    /**
     * Starts with an empty list, so entries can be appended right away.
     */
    public ControlRepairInfo(InspectionTargetType inspectionTargetType){
        this.inspectionTargetType = inspectionTargetType;
        this.logBillInfoList = new ArrayList<>(16);
    }

    public InspectionTargetType getInspectionTargetType() {
        return inspectionTargetType;
    }

    public void setInspectionTargetType(InspectionTargetType inspectionTargetType) {
        this.inspectionTargetType = inspectionTargetType;
    }

    public List<LogBillInfo> getLogBillInfoList() {
        return logBillInfoList;
    }

    public void setLogBillInfoList(List<LogBillInfo> logBillInfoList) {
        this.logBillInfoList = logBillInfoList;
    }

    public Long getLogDetailEntryId() {
        return logDetailEntryId;
    }

    public void setLogDetailEntryId(Long logDetailEntryId) {
        this.logDetailEntryId = logDetailEntryId;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    /**
     * Appends without checking for duplicates; the same pair added twice appears twice.
     */
    public void addLogBillInfo(LogBillInfo logBillInfo) {
        this.logBillInfoList.add(logBillInfo);
    }


    /**
     * Has no equals or hashCode, so two instances with the same ids are different objects to
     * collections.
     */
    public static class LogBillInfo {
        /**单据分录Id*/
        private Long billEntryId;
        /**单据Id*/
        private Long billId;

        public LogBillInfo(){}

        public LogBillInfo(Long billEntryId, Long billId){
            this.billEntryId = billEntryId;
            this.billId = billId;
        }

        public Long getBillEntryId() {
            return billEntryId;
        }

        public void setBillEntryId(Long billEntryId) {
            this.billEntryId = billEntryId;
        }

        public Long getBillId() {
            return billId;
        }

        public void setBillId(Long billId) {
            this.billId = billId;
        }

    }
}
