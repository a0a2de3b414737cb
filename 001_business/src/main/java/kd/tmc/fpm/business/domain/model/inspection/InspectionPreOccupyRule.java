/*
 * Describes how one business bill takes part in pre-occupy inspection: which bill, which match
 * rule, and three condition strings for occupying, cancelling and releasing. The conditions are
 * held as plain strings that nothing here parses or checks, and every field is null until its
 * setter runs.
 */
package kd.tmc.fpm.business.domain.model.inspection;

/**
 * <pre>
 *     Description:  预占执行规则
 * </pre>
 **/

public class InspectionPreOccupyRule {
    /**
     * 对应业务单据
     */
    private String bizBill;

    /**
     * 对应业务单的匹配规则
     */
    private Long matchRuleId;

    /**
     * 对应业务单的预占条件
     */
    private String preOccupyCondition;

    /**
     * 对应业务单的作废条件
     */
    private String cancelPreOccupyCondition;

    /**
     * 对应业务单的释放条件
     */
    private String releasePreOccupyCondition;

    public String getBizBill() {
        return bizBill;
    }

    public void setBizBill(String bizBill) {
        this.bizBill = bizBill;
    }

    /**
     * matchRuleId is a boxed Long, so an unset rule reads back as null rather than zero.
     */
    public Long getMatchRuleId() {
        return matchRuleId;
    }

    public void setMatchRuleId(Long matchRuleId) {
        this.matchRuleId = matchRuleId;
    }

    public String getPreOccupyCondition() {
        return preOccupyCondition;
    }

    public void setPreOccupyCondition(String preOccupyCondition) {
        this.preOccupyCondition = preOccupyCondition;
    }

    public String getCancelPreOccupyCondition() {
        return cancelPreOccupyCondition;
    }

    public void setCancelPreOccupyCondition(String cancelPreOccupyCondition) {
        this.cancelPreOccupyCondition = cancelPreOccupyCondition;
    }

    public String getReleasePreOccupyCondition() {
        return releasePreOccupyCondition;
    }

    public void setReleasePreOccupyCondition(String releasePreOccupyCondition) {
        this.releasePreOccupyCondition = releasePreOccupyCondition;
    }
}
