/*
 * Extends the shared result with what a bill-level inspection found: which business bill object,
 * target and range were checked, the ids of the faulty bills and of the faulty execution records,
 * and a text describing the repair method. It holds only fields and accessors; no checking happens
 * here.
 */
package kd.tmc.fpm.business.domain.model.inspection;

import java.util.List;

/**
 * Both id lists stay null until set, so readers cannot assume an empty list.
 */
public class BillInspectionResult extends BaseResult {
    /**业务单据对象*/
    private String billBizObj;
    /**检查目标*/
    private String inspectionTarget;
    /**检查范围*/
    private String inspectionRange;

    /**有错单据id集合*/
    private List<Long> errorBillIdList;

    /**有错执行记录id集合*/
    private List<Long> errorExecRecordIdList;

    /**修复方法详情*/
    private String repairMethodDetail;


    public String getBillBizObj() {
        return billBizObj;
    }

    public void setBillBizObj(String billBizObj) {
        this.billBizObj = billBizObj;
    }

    public String getInspectionTarget() {
        return inspectionTarget;
    }

    public void setInspectionTarget(String inspectionTarget) {
        this.inspectionTarget = inspectionTarget;
    }

    public String getInspectionRange() {
        return inspectionRange;
    }

    public void setInspectionRange(String inspectionRange) {
        this.inspectionRange = inspectionRange;
    }

    public List<Long> getErrorBillIdList() {
        return errorBillIdList;
    }

    /**
     * Keeps the caller's list reference rather than a copy.
     */
    public void setErrorBillIdList(List<Long> errorBillIdList) {
        this.errorBillIdList = errorBillIdList;
    }

    public List<Long> getErrorExecRecordIdList() {
        return errorExecRecordIdList;
    }

    public void setErrorExecRecordIdList(List<Long> errorExecRecordIdList) {
        this.errorExecRecordIdList = errorExecRecordIdList;
    }

    public String getRepairMethodDetail() {
        return repairMethodDetail;
    }

    public void setRepairMethodDetail(String repairMethodDetail) {
        this.repairMethodDetail = repairMethodDetail;
    }
}
