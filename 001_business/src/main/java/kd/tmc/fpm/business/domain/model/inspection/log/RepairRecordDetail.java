/*
 * Records the outcome of repairing one business bill within a repair run: the parent repair id,
 * the bill and its entity type, the execution record and match rule involved, and whether the
 * repair succeeded. It is a plain bean with no checks.
 */
package kd.tmc.fpm.business.domain.model.inspection.log;

/**
 * <pre>
 *     Description: 修复记录明细
 * </pre>
 **/
public class RepairRecordDetail {

    /**
     * ID
     */
    private Long id;

    /**
     * 父ID(关联修复记录单据)
     */
    private Long repairId;

    /**
     * 关联业务单据
     */
    private Long billId;

    /**
     * 业务单据类型
     */
    private String entityType;

    /**
     * 是否成功
     */
    private boolean successFlag;


    /**
     * 修复执行记录Id
     */
    private Long executeRecordId;

    /**
     * 修复的规则ID
     */
    private Long matchRuleId;


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRepairId() {
        return repairId;
    }

    /**
     * Boxed, so null until set; it links this detail to its parent record by id.
     */
    public void setRepairId(Long repairId) {
        this.repairId = repairId;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    /**
     * successFlag is a primitive boolean, so a detail reads as failed until setSuccessFlag(true)
     * is called.
     */
    public boolean isSuccessFlag() {
        return successFlag;
    }

    public void setSuccessFlag(boolean successFlag) {
        this.successFlag = successFlag;
    }

    public Long getExecuteRecordId() {
        return executeRecordId;
    }

    public void setExecuteRecordId(Long executeRecordId) {
        this.executeRecordId = executeRecordId;
    }

    public Long getMatchRuleId() {
        return matchRuleId;
    }

    public void setMatchRuleId(Long matchRuleId) {
        this.matchRuleId = matchRuleId;
    }
}
