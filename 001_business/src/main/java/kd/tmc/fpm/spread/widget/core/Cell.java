/*
 * Models one cell of the report widget as a plain mutable bean: its 0-based position and spans,
 * its stored, displayed and edited values, and its type, lock, formula, area and style data. Every
 * field has its own setter, and setRowAndCol sets the position in a single call. Sheet keeps a
 * list of these cells and works out its row and column ranges from row, col and the spans.
 * FormulaCell copies row and col together with a formula.
 */
package kd.tmc.fpm.spread.widget.core;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.DisplayTypeEnum;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

/**
 * 报表控件单元格：位置、跨行跨列、值与显示值、单元格类型及样式。
 */
public class Cell implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 对应报表数据id
     */
    private Object dataId;
    /**
     * 行，0基
     */
    private int row;
    /**
     * 列，0基
     */
    private int col;
    /**
     * 跨行数
     */
    private int rowSpan;
    /**
     * 跨列数
     */
    private int colSpan;
    /**
     * 值
     */
    private Object value;
    /**
     * 显示值
     */
    private Object displayValue;
    /**
     * 编辑后的新值
     */
    private Object newValue;
    /**
     * 单元格类型
     */
    private CellTypeEnum cellType;
    /**
     * 控件值，F7为基础资料标识，下拉为选项
     */
    private Object widgetValue;
    /**
     * 层级
     */
    private int level;
    /**
     * 是否锁定
     */
    private Boolean lock = Boolean.FALSE;
    /**
     * excel 公式
     */
    private String formula;
    /**
     * 显示类型
     */
    private DisplayTypeEnum displayType;
    /**
     * 是否汇总
     */
    private boolean summary;
    /**
     * 所属区域：行维、列维、数据、扩展
     */
    private CellDimTypeEnum cellDimType;
    /**
     * 初始加载时是否为脏数据
     */
    private boolean initDirty;
    /**
     * 指标来源
     */
    private List<Long> sourceIdList;
    /**
     * 样式标记（Base64 编码的样式位图）
     */
    private String cellStyleMark;
    /**
     * 样式
     */
    private CellStyleInfo styleInfo;

    /**
     * Only the position changes here; rowSpan and colSpan keep their current values.
     */
    public void setRowAndCol(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public Object getDataId() {
        return dataId;
    }

    public void setDataId(Object dataId) {
        this.dataId = dataId;
    }

    /**
     * Sheet.getRows adds max(rowSpan,1)-1 to this value to find the last row the cell covers.
     */
    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    /**
     * A new Cell starts with 0, and Sheet treats any span below 1 as one row. A span of 0 and a
     * span of 1 therefore cover the same rows, e.g. a cell at row 3 reaches row 3 in both cases.
     */
    public int getRowSpan() {
        return rowSpan;
    }

    public void setRowSpan(int rowSpan) {
        this.rowSpan = rowSpan;
    }

    /**
     * Like rowSpan, this starts at 0 and is counted as 1 by Sheet.getCols. A cell at col 2 with
     * colSpan 3 reaches col 4 (2+3-1).
     */
    public int getColSpan() {
        return colSpan;
    }

    public void setColSpan(int colSpan) {
        this.colSpan = colSpan;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getDisplayValue() {
        return displayValue;
    }

    public void setDisplayValue(Object displayValue) {
        this.displayValue = displayValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public void setNewValue(Object newValue) {
        this.newValue = newValue;
    }

    public CellTypeEnum getCellType() {
        return cellType;
    }

    public void setCellType(CellTypeEnum cellType) {
        this.cellType = cellType;
    }

    public Object getWidgetValue() {
        return widgetValue;
    }

    public void setWidgetValue(Object widgetValue) {
        this.widgetValue = widgetValue;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * The return type is Boolean, not boolean. It starts as FALSE, but setLock(null) is accepted,
     * and then this returns null.
     */
    public Boolean isLock() {
        return lock;
    }

    public void setLock(Boolean lock) {
        this.lock = lock;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    /**
     * Null until set. DisplayTypeEnum.getDisplayType also returns null for an ordinal outside 0 to
     * 4, so a value taken from it can be null as well.
     */
    public DisplayTypeEnum getDisplayType() {
        return displayType;
    }

    public void setDisplayType(DisplayTypeEnum displayType) {
        this.displayType = displayType;
    }

    public boolean isSummary() {
        return summary;
    }

    public void setSummary(boolean summary) {
        this.summary = summary;
    }

    public CellDimTypeEnum getCellDimType() {
        return cellDimType;
    }

    public void setCellDimType(CellDimTypeEnum cellDimType) {
        this.cellDimType = cellDimType;
    }

    public boolean isInitDirty() {
        return initDirty;
    }

    public void setInitDirty(boolean initDirty) {
        this.initDirty = initDirty;
    }

    /**
     * Returns the field itself, so changes to the returned list are seen by this cell. It is null
     * until setSourceIdList is called.
     */
    public List<Long> getSourceIdList() {
        return sourceIdList;
    }

    public void setSourceIdList(List<Long> sourceIdList) {
        this.sourceIdList = sourceIdList;
    }

    public String getCellStyleMark() {
        return cellStyleMark;
    }

    public void setCellStyleMark(String cellStyleMark) {
        this.cellStyleMark = cellStyleMark;
    }

    /**
     * Null until set. This object style is kept separately from the cellStyleMark string, and this
     * class does not keep the two in step.
     */
    public CellStyleInfo getStyleInfo() {
        return styleInfo;
    }

    public void setStyleInfo(CellStyleInfo styleInfo) {
        this.styleInfo = styleInfo;
    }

    @Override
    public String toString() {
        // Only position, value, displayValue and cellType are printed; dataId, formula, flags and
        // styles are left out.
        return "Cell{" +
                "row=" + row +
                ", col=" + col +
                ", value=" + value +
                ", displayValue=" + displayValue +
                ", cellType=" + cellType +
                '}';
    }
}
