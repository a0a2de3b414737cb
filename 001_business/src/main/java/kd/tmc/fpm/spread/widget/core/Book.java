/*
 * Wraps exactly one Sheet, which is given at construction and can be replaced through setSheet.
 * Neither path checks for null.
 */
package kd.tmc.fpm.spread.widget.core;

import java.io.Serializable;

/**
 * 报表工作簿，当前报表只有一个页签。
 */
public class Book implements Serializable {

    private static final long serialVersionUID = 1L;

    private Sheet sheet;

    public Book(Sheet sheet) {
        this.sheet = sheet;
    }

    public Sheet getSheet() {
        return sheet;
    }

    public void setSheet(Sheet sheet) {
        this.sheet = sheet;
    }
}
