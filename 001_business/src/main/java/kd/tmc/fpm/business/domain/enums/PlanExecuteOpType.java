/*
 * Encodes the six plan execution operations as the single letters "A" to "F", and getValue and
 * getNumber return the same letter. The predicate methods group the operations: writes against
 * cancels and releases, and the three PRE_OCCUPY_* operations against the actual ones.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 业务执行操作
 */
public enum PlanExecuteOpType implements ITypeEnum{
    WRITE("A"),
    CANCEL("B"),
    PRE_OCCUPY_WRITE("C"),
    PRE_OCCUPY_RELEASE("D"),
    PRE_OCCUPY_DELETE("E"),
    RELEASE("F")
    ;

    private String value;

    PlanExecuteOpType(String value){
        this.value = value;
    }

    public String getValue(){
        return this.value;
    }

    public static PlanExecuteOpType get(String value){
        // Null-guarded lookup with exact matching, so "C" returns PRE_OCCUPY_WRITE while "c"
        // returns null.
        if (value == null) {
            return null;
        }
        for(PlanExecuteOpType se : PlanExecuteOpType.values()){
            if(value.equals(se.getValue())){
                return se;
            }
        }
        return null;
    }

    @Override
    public String getNumber() {
        return this.value;
    }

    /**
     * 判断操作类型是否是正向操作（扣减额度）
     */
    public boolean isPositiveOp() {
        // Only the two write operations count as positive; CANCEL, RELEASE and the pre-occupy
        // delete and release all return false.
        if (this == WRITE) {
            return true;
        }

        if (this == PRE_OCCUPY_WRITE) {
            return true;
        }

        return false;
    }

    public boolean isOccupy() {
        return (this == PRE_OCCUPY_WRITE);
    }

    public boolean isOccupyCancel() {
        return (this == PRE_OCCUPY_DELETE);
    }

    public boolean isRelease() {
        return (this == PRE_OCCUPY_RELEASE
                || this == RELEASE);
    }

    public boolean isDelete() {
        // Covers both kinds of cancel: PRE_OCCUPY_DELETE ("E") and CANCEL ("B").
        return (this == PRE_OCCUPY_DELETE
                || this == CANCEL);
    }

    public boolean isOccupyRelease() {
        return (this == PRE_OCCUPY_RELEASE);
    }

    public boolean isWrite() {
        return (this == WRITE);
    }

    /**
     * 判断该操作变更类型是否是预占
     */
    public boolean isOccupyOp() {
        return (this == PlanExecuteOpType.PRE_OCCUPY_WRITE
                || this == PlanExecuteOpType.PRE_OCCUPY_DELETE
                || this == PlanExecuteOpType.PRE_OCCUPY_RELEASE);
    }

}
