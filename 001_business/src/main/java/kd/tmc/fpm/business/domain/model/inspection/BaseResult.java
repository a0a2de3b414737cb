/*
 * Carries the outcome shared by inspection results: the execution result, how the finding is
 * handled, and the repair result, each an enum left null until set.
 */
package kd.tmc.fpm.business.domain.model.inspection;

import kd.tmc.fpm.business.domain.enums.InspectionExecResult;
import kd.tmc.fpm.business.domain.enums.InspectionHandleType;
import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;

/**
 * Subclassed by BillInspectionResult, which adds bill-level detail on top of these three fields.
 */
public class BaseResult {
    /**结果*/
    private InspectionExecResult result;
    /**处理类型*/
    private InspectionHandleType handleType;

    /**修复结果*/
    private InspectionRepairResult repairResult;

    public InspectionExecResult getResult() {
        return result;
    }

    public void setResult(InspectionExecResult result) {
        this.result = result;
    }

    public InspectionHandleType getHandleType() {
        return handleType;
    }

    public void setHandleType(InspectionHandleType handleType) {
        this.handleType = handleType;
    }

    public InspectionRepairResult getRepairResult() {
        return repairResult;
    }

    public void setRepairResult(InspectionRepairResult repairResult) {
        this.repairResult = repairResult;
    }
}
