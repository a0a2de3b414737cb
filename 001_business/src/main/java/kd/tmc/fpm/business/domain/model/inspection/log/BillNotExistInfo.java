/*
 * Pairs an execution record id with a repair result; the static factory builds one that is already
 * marked PENDING.
 */
package kd.tmc.fpm.business.domain.model.inspection.log;

import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;

/**
 * 业务数据不存在稽查的异常信息，执行记录查询不到对应的业务单据信息。
 */
public class BillNotExistInfo {
    /**执行记录id*/
    private Long execRecordId;
    /**修复结果*/
    private InspectionRepairResult repairResult;

    public Long getExecRecordId() {
        return execRecordId;
    }

    public void setExecRecordId(Long execRecordId) {
        this.execRecordId = execRecordId;
    }

    public InspectionRepairResult getRepairResult() {
        return repairResult;
    }

    public void setRepairResult(InspectionRepairResult repairResult) {
        this.repairResult = repairResult;
    }

    /**
     * Builds a new entry for the given record id with repair result PENDING, so every entry made
     * this way starts as PENDING; the id is not checked, so null passes through.
     */
    public static BillNotExistInfo createExceptionInfo(Long execRecordId) {
        BillNotExistInfo exceptionInfo = new BillNotExistInfo();
        exceptionInfo.setExecRecordId(execRecordId);
        exceptionInfo.setRepairResult(InspectionRepairResult.PENDING);
        return exceptionInfo;
    }
}
