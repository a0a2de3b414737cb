/*
 * Lists the kinds of report cell and resolves a kind from its ordinal.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * @description 单元格属性
 */
public enum ReportCellType {

    /**
     * 基础资料
     */
    BASE_DATA,

    /**
     * 文本
     */
    TEXT,

    /**
     * 日期
     */
    DATE,

    /**
     * 金额
     */
    AMOUNT,

    /**
     * 枚举
     */
    ENUM,

    /**
     * 多选基础资料
     */
    MUTI_BASE_DATA,
    /**
     * 百分比
     */
    PERCENT;

    /**
     * Depends on declaration order: 0 returns BASE_DATA, 6 returns PERCENT, and 7 or any negative
     * number returns null, so reordering the constants changes the result for a given number.
     */
    public static ReportCellType getReportCellType(int ordinal) {
        for (ReportCellType value : ReportCellType.values()) {
            if (value.ordinal() == ordinal) {
                return value;
            }
        }
        return null;
    }
}
