/*
 * Tells apart a single budget change, a batch budget change and a plan-report submission by
 * lowercase numbers, which getNumber returns.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * @description 填报预算操作类型
 */
public enum ReportOpType {

    /**
     * 单个预算变更操作
     */
    OP("op"),

    /**
     * （大预算调整）批量预算变更操作
     */
    OP_LIST("op_list"),

    /**
     * 计划编报上报操作
     */
    SERVICE("service");

    private String number;

    ReportOpType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
