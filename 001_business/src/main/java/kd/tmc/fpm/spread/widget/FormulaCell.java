/*
 * Holds a cell's position and an Excel formula as a small serializable value for the report
 * widget. The row and column are copied out of a Cell when the object is built and cannot be
 * changed afterwards.
 */
package kd.tmc.fpm.spread.widget;

import java.io.Serializable;

import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 公式单元格：发送给报表控件的单元格位置及其 excel 公式。
 */
public class FormulaCell implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 行
     */
    private int r;
    /**
     * 列
     */
    private int c;
    /**
     * excel公式，例如 "=SUM(C3:C5)"
     */
    private String formula;

    /**
     * The cell must be non-null, because its row and col are read at once. The formula is stored
     * exactly as given, including null.
     */
    public FormulaCell(Cell cell, String formula) {
        this.r = cell.getRow();
        this.c = cell.getCol();
        this.formula = formula;
    }

    public int getR() {
        return r;
    }

    public int getC() {
        return c;
    }

    public String getFormula() {
        return formula;
    }
}
