/*
 * Records a plan execution's status as one of the letters "A" to "D", with predicates for
 * withholding, for success, and for either of the two.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 计划执行状态
 */
public enum PlanExecuteStatus {

    /**
     * 初始化
     */
    INITIALIZE("A"),

    /**
     * 失败
     */
    FAILURE("B"),

    /**
     * 成功
     */
    SUCCESSFUL("C"),

    WITHHOLDING("D"),
    ;

    private String value = null;

    PlanExecuteStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static PlanExecuteStatus getByNumber(String number) {
        for (PlanExecuteStatus mt : PlanExecuteStatus.values()) {
            // Case-insensitive: "c" returns SUCCESSFUL; unknown letters return null, and a null
            // argument throws NullPointerException.
            if (number.equalsIgnoreCase(mt.getValue())) {
                return mt;
            }
        }
        return null;
    }

    public boolean isHolding() {
        return (this == WITHHOLDING);
    }

    public boolean isSuccessOrHolding() {
        // True only for "C" and "D"; INITIALIZE and FAILURE return false.
        return (this == WITHHOLDING || this == SUCCESSFUL);
    }

    public boolean isSuccess() {
        return (this == SUCCESSFUL);
    }

}
