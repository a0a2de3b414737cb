/*
 * Each input kind carries a display label, returned by getName, that is separate from the constant
 * name used in code.
 */
package kd.tmc.fpm.spread.widget;

/**
 * 单元格类型，决定单元格在报表控件中的录入方式（文本、金额、日期、基础资料F7、下拉、多类型）。
 * 缓存中按序号存储，新增类型只能追加在末尾。
 */
public enum CellTypeEnum {
    // 文本
    TEXT("文本"),
    // 金额
    AMOUNT("金额"),
    // 日期
    DATE("日期"),
    // 基础资料F7
    F7WIDGET("基础资料"),
    // 下拉列表
    DOWNBOXWIDGET("下拉列表"),
    // 多类型（多选基础资料）
    MUTITYPEWIDGET("多类型"),
    // 默认
    COMMONDEFAULT("默认");

    private String name;

    CellTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
