/*
 * Records one inspection run: its bill number, control system, scheme, type and scope, who to
 * notify, the date window with period and organization scope, when it ran and finished, and its
 * status, execution result and repair result. Subclasses add the per-type detail lists. Most
 * fields are plain get/set pairs with no checks. execResult starts as SUCCESS and the two scope
 * lists start empty, so a new log reports success and has empty scopes until told otherwise.
 */
package kd.tmc.fpm.business.domain.model.inspection.log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.InspectionExecResult;
import kd.tmc.fpm.business.domain.enums.InspectionExecStatus;
import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;
import kd.tmc.fpm.business.domain.enums.InspectionScope;
import kd.tmc.fpm.business.domain.enums.InspectionType;

/**
 * <pre>
 *     Description: 稽查执行日志
 * </pre>
 **/
public class BaseLog {
    /**
     * Boxed identifier, null until setId is called.
     */
    private Long id;

    /**
     * 稽查单号
     */
    private String billNo;

    /**
     * 管控方案
     */
    private Long systemId;

    /**
     * 稽查类型
     */
    private InspectionType inspectionType;

    /**
     * 稽查方案
     */
    private Long inspectionConfigId;

    /**
     * 稽查范围
     */
    private InspectionScope inspectionScope;

    /**
     * 通知对象(单选)
     */
    private Long notifyStaffId;

    /**
     * 通知对象(多选)
     */
    private List<Long> notifyStaffIdList;

    /**
     * 稽查开始日期
     */
    private Date inspectionStartDate;

    /**
     * 稽查结束日期
     */
    private Date inspectionEndDate;

    /**
     * 稽查期间范围
     */
    private List<Long> inspectionPeriodScope = new ArrayList<>(8);

    /**
     * 稽查组织范围
     */
    private List<Long> inspectionOrgScope = new ArrayList<>(8);

    /**
     * 稽查执行日期
     */
    private Date execDate;

    /**
     * 稽查完成日期
     */
    private Date finishDate;

    /**
     * 稽查执行状态
     */
    private InspectionExecStatus execStatus;

    /**
     * 稽查执行结果
     */
    private InspectionExecResult execResult = InspectionExecResult.SUCCESS;

    /**
     * 稽查修复结果
     */
    private InspectionRepairResult inspectionRepairResult;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public InspectionType getInspectionType() {
        return inspectionType;
    }

    public void setInspectionType(InspectionType inspectionType) {
        this.inspectionType = inspectionType;
    }

    public Long getInspectionConfigId() {
        return inspectionConfigId;
    }

    public void setInspectionConfigId(Long inspectionConfigId) {
        this.inspectionConfigId = inspectionConfigId;
    }

    public InspectionScope getInspectionScope() {
        return inspectionScope;
    }

    public void setInspectionScope(InspectionScope inspectionScope) {
        this.inspectionScope = inspectionScope;
    }

    /**
     * Notification targets exist in two forms, one id and a list of ids; they are stored apart and
     * nothing here keeps them in step.
     */
    public Long getNotifyStaffId() {
        return notifyStaffId;
    }

    public void setNotifyStaffId(Long notifyStaffId) {
        this.notifyStaffId = notifyStaffId;
    }

    /**
     * Unlike the scope lists, this list has no initial value, so it returns null until
     * setNotifyStaffIdList is called.
     */
    public List<Long> getNotifyStaffIdList() {
        return notifyStaffIdList;
    }

    public void setNotifyStaffIdList(List<Long> notifyStaffIdList) {
        this.notifyStaffIdList = notifyStaffIdList;
    }

    public Date getInspectionStartDate() {
        return inspectionStartDate;
    }

    public void setInspectionStartDate(Date inspectionStartDate) {
        this.inspectionStartDate = inspectionStartDate;
    }

    public Date getInspectionEndDate() {
        return inspectionEndDate;
    }

    public void setInspectionEndDate(Date inspectionEndDate) {
        this.inspectionEndDate = inspectionEndDate;
    }

    /**
     * Returns the list created at construction (capacity 8, initially empty) unless a setter
     * replaced it; it is the live list, so callers can add period ids through it.
     */
    public List<Long> getInspectionPeriodScope() {
        return inspectionPeriodScope;
    }

    public void setInspectionPeriodScope(List<Long> inspectionPeriodScope) {
        this.inspectionPeriodScope = inspectionPeriodScope;
    }

    public List<Long> getInspectionOrgScope() {
        return inspectionOrgScope;
    }

    /**
     * Replaces the default empty list; passing null makes getInspectionOrgScope return null
     * afterwards.
     */
    public void setInspectionOrgScope(List<Long> inspectionOrgScope) {
        this.inspectionOrgScope = inspectionOrgScope;
    }

    public Date getExecDate() {
        return execDate;
    }

    public void setExecDate(Date execDate) {
        this.execDate = execDate;
    }

    public Date getFinishDate() {
        return finishDate;
    }

    public void setFinishDate(Date finishDate) {
        this.finishDate = finishDate;
    }

    /**
     * Status has no default and stays null until setExecStatus is called, unlike execResult.
     */
    public InspectionExecStatus getExecStatus() {
        return execStatus;
    }

    public void setExecStatus(InspectionExecStatus execStatus) {
        this.execStatus = execStatus;
    }

    /**
     * Defaults to SUCCESS when the log is created, so a run that never sets a result reads as
     * successful.
     */
    public InspectionExecResult getExecResult() {
        return execResult;
    }

    /**
     * Overwrites the result with whatever is passed, with no merging with the earlier value.
     */
    public void setExecResult(InspectionExecResult execResult) {
        this.execResult = execResult;
    }

    /**
     * The repair result also starts null, so a log that has not been through repair carries no
     * repair state at all.
     */
    public InspectionRepairResult getInspectionRepairResult() {
        return inspectionRepairResult;
    }

    public void setInspectionRepairResult(InspectionRepairResult inspectionRepairResult) {
        this.inspectionRepairResult = inspectionRepairResult;
    }
}
