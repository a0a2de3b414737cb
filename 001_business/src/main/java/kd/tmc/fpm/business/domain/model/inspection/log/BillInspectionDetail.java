/*
 * Holds the inspection outcome for one business bill type: which bill and target, the range
 * checked, the result, the bills and execution records found in error, and how and whether they
 * were repaired. Errors are collected by addErrorBizBill and addErrorExecRecord into two lists
 * that start empty. Adding an error does not change execResult, and hasError reads only
 * execResult, so callers set the result themselves. BillObject is the nested record for one faulty
 * bill or record: id, number and error type.
 */
package kd.tmc.fpm.business.domain.model.inspection.log;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.InspectErrorType;
import kd.tmc.fpm.business.domain.enums.InspectionExecResult;
import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;
import kd.tmc.fpm.business.domain.enums.InspectionTargetType;

/**
 * <pre>
 *     Description: 单据稽查-稽查明细
 * </pre>
 **/
public class BillInspectionDetail {
    /**
     * 业务单据
     */
    private String bizBill;
    /**
     * 稽查对象
     */
    private InspectionTargetType inspectTarget;
    /**
     * 稽查范围
     */
    private String inspectRange;
    /**
     * 稽查执行结果(异常/正常)
     */
    private InspectionExecResult execResult = InspectionExecResult.SUCCESS;

    /**
     * 业务单据异常信息
     */
    private List<BillObject> errorBizBillList = new ArrayList<>(32);

    /**
     * 执行记录表异常信息
     */
    private List<BillObject> errorExecRecordList = new ArrayList<>(32);

    /**
     * 稽查修复方式
     */
    private String repairMethod;

    /**
     * 稽查修复状态
     */
    private InspectionRepairResult repairResult;

    /**
     * 匹配规则ID
     */
    private Long matchRuleId;


    /**
     * Ties this detail to a match rule by id; null when unset.
     */
    public Long getMatchRuleId() {
        return matchRuleId;
    }

    public void setMatchRuleId(Long matchRuleId) {
        this.matchRuleId = matchRuleId;
    }

    public String getBizBill() {
        return bizBill;
    }

    public void setBizBill(String bizBill) {
        this.bizBill = bizBill;
    }

    public InspectionTargetType getInspectTarget() {
        return inspectTarget;
    }

    public void setInspectTarget(InspectionTargetType inspectTarget) {
        this.inspectTarget = inspectTarget;
    }

    public String getInspectRange() {
        return inspectRange;
    }

    public void setInspectRange(String inspectRange) {
        this.inspectRange = inspectRange;
    }

    public InspectionExecResult getExecResult() {
        return execResult;
    }

    public void setExecResult(InspectionExecResult execResult) {
        this.execResult = execResult;
    }

    /**
     * Returns the live list, so items added with addErrorBizBill show up here.
     */
    public List<BillObject> getErrorBizBillList() {
        return errorBizBillList;
    }

    public void setErrorBizBillList(List<BillObject> errorBizBillList) {
        this.errorBizBillList = errorBizBillList;
    }

    public List<BillObject> getErrorExecRecordList() {
        return errorExecRecordList;
    }

    public void setErrorExecRecordList(List<BillObject> errorExecRecordList) {
        this.errorExecRecordList = errorExecRecordList;
    }

    public String getRepairMethod() {
        return repairMethod;
    }

    public void setRepairMethod(String repairMethod) {
        this.repairMethod = repairMethod;
    }

    public InspectionRepairResult getRepairResult() {
        return repairResult;
    }

    public void setRepairResult(InspectionRepairResult repairResult) {
        this.repairResult = repairResult;
    }

    /**
     * Asks the current execResult enum whether it counts as an exception; it starts as SUCCESS,
     * and setting it to null makes this call throw NullPointerException.
     */
    public boolean hasError() {
        return this.execResult.isException();
    }

    /**
     * Appends the bill as given, with no null or duplicate check, so the same bill added twice
     * appears twice.
     */
    public void addErrorBizBill(BillObject billObject) {
        this.errorBizBillList.add(billObject);
    }

    /**
     * Same as addErrorBizBill but for the exec record list.
     */
    public void addErrorExecRecord(BillObject billObject) {
        // Appends to the list created at construction unless setErrorExecRecordList replaced it; a
        // null list set there makes this throw.
        this.errorExecRecordList.add(billObject);
    }

    public static class BillObject {
        /**
         * 业务单据ID。
         */
        private Long id;

        /**
         * 单据编号。
         */
        private String number;


        /**
         * Error type for this entry; null when the entry is built with the no-argument
         * constructor.
         */
        private InspectErrorType inspectErrorType;

        /**
         * Leaves all three fields null, to be filled through the setters.
         */
        public BillObject() {
        }

        /**
         * Sets all three fields in one call, e.g. new BillObject(id, number, type) for a bill
         * found in error.
         */
        public BillObject(Long id, String number, InspectErrorType inspectErrorType) {
            this.id = id;
            this.number = number;
            this.inspectErrorType = inspectErrorType;
        }

        public InspectErrorType getInspectErrorType() {
            return inspectErrorType;
        }

        public void setInspectErrorType(InspectErrorType inspectErrorType) {
            this.inspectErrorType = inspectErrorType;
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }
    }
}
