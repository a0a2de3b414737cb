/*
 * Holds one cell change as a serializable bean: its row, column, new value and an optional display
 * value. The three-argument constructor leaves the display value null, and the four-argument one
 * calls it before setting the display value.
 */
package kd.tmc.fpm.business.spread.datamanager;

import java.io.Serializable;

/**
 * 单元格数据更新信息：行、列及新值
 */
public class CellDataUpdateInfo implements Serializable {

    private int row;

    private int col;

    /**
     * 新值
     */
    private Object val;

    /**
     * 新的显示值
     */
    private Object displayVal;

    public CellDataUpdateInfo() {
    }

    public CellDataUpdateInfo(int row, int col, Object val) {
        this.row = row;
        this.col = col;
        this.val = val;
    }

    public CellDataUpdateInfo(int row, int col, Object val, Object displayVal) {
        this(row, col, val);
        this.displayVal = displayVal;
    }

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

    public Object getVal() {
        return val;
    }

    public void setVal(Object val) {
        this.val = val;
    }

    public Object getDisplayVal() {
        return displayVal;
    }

    @Override
    public String toString() {
        // Only row, column and value appear in the text; the display value is not printed.
        return "CellDataUpdateInfo{row=" + row + ", col=" + col + ", val=" + val + '}';
    }
}
