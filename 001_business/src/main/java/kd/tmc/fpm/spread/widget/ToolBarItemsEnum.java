/*
 * Lists the toolbar items the report widget can show, each as a fixed pair of an identifier string
 * and a Chinese label. Nothing in this enum filters or orders the items.
 */
package kd.tmc.fpm.spread.widget;

/**
 * 报表控件的工具栏项，number 为控件识别的工具栏项标识。
 */
public enum ToolBarItemsEnum {
    UNDO("undo", "撤销"),
    REDO("redo", "恢复"),
    FONT("font", "字体"),
    FONTSIZE("fontSize", "字号"),
    BOLD("bold", "加粗"),
    ITALIC("italic", "斜体"),
    UNDERLINE("underline", "下划线"),
    BORDER("border", "边框"),
    BACKCOLOR("backColor", "填充颜色"),
    FORECOLOR("foreColor", "字体颜色"),
    ALIGN("align", "对齐"),
    MERGE("merge", "合并单元格"),
    WRAPTEXT("wrapText", "自动换行"),
    FORMAT("format", "数字格式"),
    FREEZE("freeze", "冻结");

    private String number;
    private String name;

    /**
     * There are no setters, so getNumber and getName always return the strings declared on the
     * constant.
     */
    ToolBarItemsEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
