/*
 * Holds the actual occupation conditions configured for one business bill under a subject match
 * rule: the condition to occupy, the condition to cancel the occupation and the condition to
 * release it, each kept as a string. It has no logic of its own; all fields start null and are
 * read and written through accessors.
 */
package kd.tmc.fpm.business.domain.model.inspection;

public class InspectionActualOccupyRule {
    /**业务单据*/
    private String bizBill;
    /**科目匹配规则Id*/
    private Long matchRuleId;
    /**实占条件*/
    private String actualOccupyCondition;
    /**取消实占条件*/
    private String cancelActualOccupyCondition;
    /**释放实占条件*/
    private String releaseActualOccupyCondition;

    public String getBizBill() {
        return bizBill;
    }

    public void setBizBill(String bizBill) {
        this.bizBill = bizBill;
    }

    public Long getMatchRuleId() {
        return matchRuleId;
    }

    public void setMatchRuleId(Long matchRuleId) {
        this.matchRuleId = matchRuleId;
    }

    /**
     * The condition strings are stored as given; nothing here parses or validates them.
     */
    public String getActualOccupyCondition() {
        return actualOccupyCondition;
    }

    public void setActualOccupyCondition(String actualOccupyCondition) {
        this.actualOccupyCondition = actualOccupyCondition;
    }

    public String getCancelActualOccupyCondition() {
        return cancelActualOccupyCondition;
    }

    public void setCancelActualOccupyCondition(String cancelActualOccupyCondition) {
        this.cancelActualOccupyCondition = cancelActualOccupyCondition;
    }

    public String getReleaseActualOccupyCondition() {
        return releaseActualOccupyCondition;
    }

    public void setReleaseActualOccupyCondition(String releaseActualOccupyCondition) {
        this.releaseActualOccupyCondition = releaseActualOccupyCondition;
    }
}
