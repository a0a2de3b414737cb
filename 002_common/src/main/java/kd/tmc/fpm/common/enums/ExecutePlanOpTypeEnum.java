/*
 * Codes the operations that write, release or delete executed amounts and preoccupied amounts
 * against a plan, each with a letter code A to F and a localized label. The two lookups turn a
 * letter back into a label or a constant, and the two predicates split the operations into a
 * preoccupation group and an execution group.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum ExecutePlanOpTypeEnum {

    WRITE(new MultiLangEnumBridge("执行数写入", "ExecutePlanOpTypeEnum_0", "tmc-fpm-common"),"A"),
    DELETE(new MultiLangEnumBridge("执行数删除", "ExecutePlanOpTypeEnum_5", "tmc-fpm-common"),"B"),
    PREEMPTED_WRITE(new MultiLangEnumBridge("预占数写入", "ExecutePlanOpTypeEnum_2", "tmc-fpm-common"),"C"),
    PREEMPTED_RELEASE(new MultiLangEnumBridge("预占释放", "ExecutePlanOpTypeEnum_3", "tmc-fpm-common"), "D"),
    PREEMPTED_DELETE(new MultiLangEnumBridge("预占记录删除", "ExecutePlanOpTypeEnum_4", "tmc-fpm-common"), "E"),
    RELEASE(new MultiLangEnumBridge("执行数释放", "ExecutePlanOpTypeEnum_1", "tmc-fpm-common"), "F");

    private MultiLangEnumBridge bridge = null;

    private String value;

    private ExecutePlanOpTypeEnum(MultiLangEnumBridge bridge, String value) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return this.value;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    /**
     * Scans values() with exact, case-sensitive matching; "c" or an unknown letter gives null, as
     * does null.
     */
    public static String getName(String value) {
        if (value == null) {
            return null;
        }

        for (ExecutePlanOpTypeEnum se : ExecutePlanOpTypeEnum.values()) {
            if (value.equals(se.getValue())) {
                return se.getName();
            }
        }
        return null;
    }

    /**
     * Same matching as getName(String) but returns the constant, so "D" gives PREEMPTED_RELEASE.
     */
    public static ExecutePlanOpTypeEnum get(String value) {
        if (value == null) {
            return null;
        }

        for (ExecutePlanOpTypeEnum se : ExecutePlanOpTypeEnum.values()) {
            if (value.equals(se.getValue())) {
                return se;
            }
        }
        return null;
    }

    /**
     * 预占相关操作
     *
     */
    public static boolean isPreemptedExecuteOp(ExecutePlanOpTypeEnum op) {
        if (op == null) {
            return false;
        }
        // Each of the six constants satisfies exactly one of this predicate and isWriteExecuteOp,
        // so for a non-null op the two are complements; null satisfies neither.
        return op == PREEMPTED_WRITE || op == PREEMPTED_RELEASE || op == PREEMPTED_DELETE;
    }

    /**
     * 执行数相关操作（写入、释放、删除）
     *
     */
    public static boolean isWriteExecuteOp(ExecutePlanOpTypeEnum op) {
        if (op == null) {
            return false;
        }
        return op == WRITE || op == RELEASE || op == DELETE;
    }

}
