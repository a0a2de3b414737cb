/*
 * Parses an area string once, at construction, into start row, start column, row count and column
 * count through ExcelUtils.parseArea. The original string is kept and returned by toString.
 */
package kd.tmc.fpm.spread.widget;

import java.io.Serializable;

import kd.tmc.fpm.spread.utils.ExcelUtils;

/**
 * 单元格区域：由区域串（例如 "A1:C2"）解析出起始行、列和行数、列数。
 */
public class CellArea implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 区域串
     */
    private String area;
    /**
     * 起始行
     */
    private int r;
    /**
     * 起始列
     */
    private int c;
    /**
     * 行数
     */
    private int rc;
    /**
     * 列数
     */
    private int cc;

    public CellArea(String area) {
        this.area = area;
        // Results come back as [row, column, rows, columns]. For example, "A1:C2" gives r=0, c=0,
        // rc=2, cc=3, and the single cell "B3" gives r=2, c=1, rc=1, cc=1.
        int[] rowColInfo = ExcelUtils.parseArea(area);
        this.r = rowColInfo[0];
        this.c = rowColInfo[1];
        this.rc = rowColInfo[2];
        this.cc = rowColInfo[3];
    }

    public String getArea() {
        return area;
    }

    public int getR() {
        return r;
    }

    public int getC() {
        return c;
    }

    public int getRc() {
        return rc;
    }

    public int getCc() {
        return cc;
    }

    @Override
    public String toString() {
        return area;
    }
}
