/*
 * Buffers spreadsheet-widget instructions instead of running them. Each public operation turns its
 * method name and arguments into a SpreadCommand and appends it to commands. The form layer reads
 * the buffer with getCommands. Because reading does not empty the buffer, clearCommands must
 * follow, or the same instructions are returned again. List arguments are copied when recorded, so
 * later changes to the caller's list do not alter a stored instruction; the elements themselves
 * are shared.
 */
package kd.tmc.fpm.spread.command;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fpm.spread.widget.CellArea;
import kd.tmc.fpm.spread.widget.FormulaCell;
import kd.tmc.fpm.spread.widget.SheetFrozenInfo;
import kd.tmc.fpm.spread.widget.ToolBarItemsEnum;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.AreasStyle;
import kd.tmc.fpm.spread.widget.style.ContextMenuWorkArea;

/**
 * 报表控件命令调用者：命令链中的每个命令通过本类向报表控件发送指令。
 * 指令按发送顺序记录（方法名 + 参数），由表单层取出后交给前端报表控件执行。
 */
public class SpreadCommandInvoker implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 报表控件标识
     */
    private String spreadKey;

    /**
     * 已发送的指令，按发送顺序
     */
    private List<SpreadCommand> commands = new ArrayList<>(16);

    public SpreadCommandInvoker(String spreadKey) {
        this.spreadKey = spreadKey;
    }

    public String getSpreadKey() {
        return spreadKey;
    }

    /**
     * @return 已发送的指令（只读）
     */
    public List<SpreadCommand> getCommands() {
        // This is a read-only view of the live list, not a snapshot. Instructions recorded later
        // appear in it, and clearCommands empties it.
        return Collections.unmodifiableList(commands);
    }

    /**
     * 清空已发送的指令，表单层取走指令后调用
     */
    public void clearCommands() {
        commands.clear();
    }

    /* ---------------- 行列 ---------------- */

    public void deleteRowCol(List<Integer> rows, List<Integer> cols) {
        // Both lists are copied, so the instruction keeps the rows and columns as they were at
        // call time. A null list is recorded as null.
        record("deleteRowCol", copy(rows), copy(cols));
    }

    public void appendRowCols(int rowCount, int colCount) {
        record("appendRowCols", rowCount, colCount);
    }

    public void setRowsAutoFit(List<Integer> rows) {
        record("setRowsAutoFit", copy(rows));
    }

    public void setColsAutoFit(List<Integer> cols) {
        record("setColsAutoFit", copy(cols));
    }

    public void setRowsHeight(List<Integer> rows, int height) {
        record("setRowsHeight", copy(rows), height);
    }

    public void setColumnsWidthAddSheet(Map<String, Object> featureMap) {
        // The map is copied into a LinkedHashMap, which keeps its iteration order. Unlike the list
        // methods, a null map throws NullPointerException here.
        record("setColumnsWidthAddSheet", new LinkedHashMap<>(featureMap));
    }

    public void setRowsVisible(List<Integer> rows, Boolean visible) {
        record("setRowsVisible", copy(rows), visible);
    }

    public void setColumnsVisible(List<Integer> cols, Boolean visible) {
        record("setColumnsVisible", copy(cols), visible);
    }

    public void setOutlineColumn(int col, boolean showCheckBox, int maxLevel, boolean showImage) {
        // Arguments are recorded in parameter order: column, checkbox flag, maximum level, image
        // flag.
        record("setOutlineColumn", col, showCheckBox, maxLevel, showImage);
    }

    public void frozenSheet(SheetFrozenInfo frozenInfo) {
        record("frozenSheet", frozenInfo);
    }

    /* ---------------- 单元格 ---------------- */

    /**
     * 更新单元格值，发送位置、值和显示值（显示值为空时显示值本身）
     */
    public void updateCellValue2(List<Cell> cells) {
        // Null cells are dropped. "v" carries the display value, or the raw value when no display
        // value is set, while "value" always carries the raw value. For example, a value of 1000
        // displayed as "1,000.00" gives v="1,000.00" and value=1000.
        List<Map<String, Object>> cellValues = cells.stream().filter(Objects::nonNull).map(cell -> {
            Map<String, Object> cellValue = new LinkedHashMap<>(8);
            cellValue.put("r", cell.getRow());
            cellValue.put("c", cell.getCol());
            cellValue.put("v", cell.getDisplayValue() == null ? cell.getValue() : cell.getDisplayValue());
            cellValue.put("value", cell.getValue());
            return cellValue;
        }).collect(Collectors.toList());
        record("updateCellValue2", cellValues);
    }

    /**
     * 设置单元格为F7（或下拉）录入
     * @param cells 单元格
     * @param editable 是否可编辑
     * @param dropDown 是否下拉选择（下拉、多类型单元格），否则为基础资料F7
     */
    public void setFListCells(List<Cell> cells, boolean editable, boolean dropDown) {
        // Null cells are skipped. Each entry holds only the row, column and widgetValue, and
        // editable and dropDown apply to every cell in the call.
        List<Map<String, Object>> cellWidgets = cells.stream().filter(Objects::nonNull).map(cell -> {
            Map<String, Object> cellWidget = new LinkedHashMap<>(4);
            cellWidget.put("r", cell.getRow());
            cellWidget.put("c", cell.getCol());
            cellWidget.put("widgetValue", cell.getWidgetValue());
            return cellWidget;
        }).collect(Collectors.toList());
        record("setFListCells", cellWidgets, editable, dropDown);
    }

    public void setCellStyle(List<AreasStyle> areasStyles) {
        record("setCellStyle", copy(areasStyles));
    }

    public void setSpan(List<CellArea> cellAreas) {
        record("setSpan", copy(cellAreas));
    }

    public void setFormula(List<FormulaCell> formulaCells) {
        record("setFormula", copy(formulaCells));
    }

    /* ---------------- 页签 ---------------- */

    public void lockSheets(List<String> sheetNames) {
        record("lockSheets", copy(sheetNames));
    }

    public void unlockSheets(List<String> sheetNames) {
        record("unlockSheets", copy(sheetNames));
    }

    /* ---------------- 状态栏、工具栏、右键菜单 ---------------- */

    public void setStatusBarText(List<Map<String, Object>> areas) {
        record("setStatusBarText", copy(areas));
    }

    public void clearStatusBarText(List<String> keys) {
        record("clearStatusBarText", copy(keys));
    }

    public void closeToolbar(boolean open) {
        record("closeToolbar", open);
    }

    public void setToolbarExpandBtnVisible(boolean visible) {
        record("setToolbarExpandBtnVisible", visible);
    }

    public void lockToolbarItems(List<ToolBarItemsEnum> lockItems, List<ToolBarItemsEnum> releaseItems) {
        // Toolbar items are sent as their numbers. Null entries are dropped, and a null list stays
        // null.
        record("lockToolbarItems", toNumbers(lockItems), toNumbers(releaseItems));
    }

    public void addContextMenuItems(String number, String name, ContextMenuWorkArea workArea) {
        record("addContextMenuItems", number, name, workArea);
    }

    public void hideContextSubMenuItems(List<String[]> hiddenItems, List<String[]> showItems) {
        // Only the outer lists are copied; the String arrays inside them are shared with the
        // caller.
        record("hideContextSubMenuItems", copy(hiddenItems), copy(showItems));
    }

    private List<String> toNumbers(List<ToolBarItemsEnum> items) {
        if (items == null) {
            return null;
        }
        return items.stream().filter(Objects::nonNull).map(ToolBarItemsEnum::getNumber).collect(Collectors.toList());
    }

    private <T> List<T> copy(List<T> list) {
        // Shallow copy: a new list over the same elements, or null when the input is null.
        return list == null ? null : new ArrayList<>(list);
    }

    /**
     * The varargs become a fixed-size list in argument order, so params.get(0) is the first
     * argument. A null list argument stays in the list as a null element.
     */
    private void record(String method, Object... params) {
        commands.add(new SpreadCommand(method, Arrays.asList(params)));
    }

    /**
     * 一条发送给报表控件的指令
     */
    public static class SpreadCommand implements Serializable {

        private static final long serialVersionUID = 1L;

        private String method;

        private List<Object> params;

        public SpreadCommand(String method, List<Object> params) {
            this.method = method;
            this.params = params;
        }

        public String getMethod() {
            return method;
        }

        public List<Object> getParams() {
            return params;
        }

        @Override
        public String toString() {
            // Prints the method name directly followed by the parameter list, e.g.
            // "setRowsHeight[[1, 2], 30]".
            return method + params;
        }
    }
}
