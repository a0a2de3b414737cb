/*
 * Three summary kinds, each with a fixed integer priority: same-level 1, formula 2 and cross-level
 * 3.
 */
package kd.tmc.fpm.business.service.sumreport.enums;

public enum  ReportDataSumType {

    /**
     * 同级汇总
     */
    SIB_LEVEL_SUM(1),
    /**
     * 公式汇总
     */
    FORMULA_SUM(2),

    /**
     * 跨级汇总（上下级汇总）
     */
    DIFF_LEVEL_SUM(3);

    private final Integer priority;

    ReportDataSumType(Integer priority) {
        this.priority = priority;
    }

    public Integer getPriority() {
        return priority;
    }
}
