/*
 * Holds one plan execution record as loaded for an amount consistency check. It carries the
 * subject member the record was charged to, its number and actual amount, its operation type,
 * delete status, plan system and applying organisation, and the ids of the business bill entry
 * data it matched. It is a plain mutable carrier with no logic, filled through its setters and
 * read back through its getters.
 */
package kd.tmc.fpm.business.domain.model.inspection;

import java.math.BigDecimal;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;

/**
 * Every field starts as null, including the boxed amount and flags, so readers must handle unset
 * values.
 */
public class AmtConsistencyExecRecord {
    /**执行记录科目成员id*/
    private Long subjectMember;
    /**执行记录id*/
    private Long id;
    /**执行记录编号*/
    private String recordNumber;
    /**执行记录金额*/
    private BigDecimal actAmount;
    /**操作类型*/
    private PlanExecuteOpType executeOpType;

    /**删除状态*/
    private Boolean deleteStatus;

    /**资金计划体系*/
    private Long systemId;

    /**申请组织*/
    private Long reportOrgId;
    /**匹配业务单据分录数据Id集合*/
    private List<Long> matchedReportDataIdList;

    public Long getSubjectMember() {
        return subjectMember;
    }

    public void setSubjectMember(Long subjectMember) {
        this.subjectMember = subjectMember;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getRecordNumber() {
        return recordNumber;
    }

    public void setRecordNumber(String recordNumber) {
        this.recordNumber = recordNumber;
    }

    public BigDecimal getActAmount() {
        return actAmount;
    }

    public void setActAmount(BigDecimal actAmount) {
        this.actAmount = actAmount;
    }

    public PlanExecuteOpType getExecuteOpType() {
        return executeOpType;
    }

    public void setExecuteOpType(PlanExecuteOpType executeOpType) {
        this.executeOpType = executeOpType;
    }

    /**
     * Returns a boxed Boolean that is null until set; unboxing it directly in a condition would
     * throw NullPointerException.
     */
    public Boolean getDeleteStatus() {
        return deleteStatus;
    }

    public void setDeleteStatus(Boolean deleteStatus) {
        this.deleteStatus = deleteStatus;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public List<Long> getMatchedReportDataIdList() {
        return matchedReportDataIdList;
    }

    /**
     * Stores the given list reference itself, so later changes the caller makes to that list are
     * visible here.
     */
    public void setMatchedReportDataIdList(List<Long> matchedReportDataIdList) {
        this.matchedReportDataIdList = matchedReportDataIdList;
    }
}
