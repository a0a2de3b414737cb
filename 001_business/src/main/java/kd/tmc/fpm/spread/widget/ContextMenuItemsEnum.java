/*
 * Maps each context-menu item to the identifier string sent to the widget and to a display label.
 * The identifier is a camel-case spelling of the constant, so the constant name and the number
 * differ in case.
 */
package kd.tmc.fpm.spread.widget;

/**
 * 报表控件的右键菜单项，number 为控件识别的菜单项标识。
 */
public enum ContextMenuItemsEnum {
    COPY("copy", "复制"),
    CUT("cut", "剪切"),
    PASTEOPTIONS("pasteOptions", "粘贴选项"),
    PASTEALL("pasteAll", "全部粘贴"),
    PASTEFORMULA("pasteFormula", "粘贴公式"),
    PASTEVALUES("pasteValues", "粘贴值"),
    PASTEFORMATTING("pasteFormatting", "粘贴格式"),
    PASTEVALUESFORMATTING("pasteValuesFormatting", "粘贴值和格式"),
    PASTEFORMULAFORMATTING("pasteFormulaFormatting", "粘贴公式和格式"),
    CLEARCONTENTS("clearContents", "清除内容"),
    FILTER("filter", "筛选"),
    INSERTROWS("insertRows", "插入行"),
    DELETEROWS("deleteRows", "删除行"),
    INSERTCOLUMNS("insertColumns", "插入列"),
    DELETECOLUMNS("deleteColumns", "删除列"),
    SORT("sort", "排序"),
    INSERTCOMMENT("insertComment", "插入批注"),
    HIDEROWS("hideRows", "隐藏行"),
    HIDECOLUMNS("hideColumns", "隐藏列");

    private String number;
    private String name;

    ContextMenuItemsEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    /**
     * Returns the widget identifier, for example "deleteRows" for DELETEROWS, while getName
     * returns the label.
     */
    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
