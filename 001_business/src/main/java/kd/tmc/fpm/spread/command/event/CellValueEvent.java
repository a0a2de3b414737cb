/*
 * Pairs an edited cell with the value entered for it. The cell is fixed at construction, but
 * newValue has a setter, so code handling the event can replace the entered value in place.
 */
package kd.tmc.fpm.spread.command.event;

import java.io.Serializable;

import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 单元格值变更事件：被编辑的单元格及用户录入的新值。
 */
public class CellValueEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 被编辑的单元格
     */
    private Cell cell;

    /**
     * 录入的新值
     */
    private Object newValue;

    public CellValueEvent(Cell cell, Object newValue) {
        this.cell = cell;
        this.newValue = newValue;
    }

    public Cell getCell() {
        return cell;
    }

    public Object getNewValue() {
        return newValue;
    }

    public void setNewValue(Object newValue) {
        this.newValue = newValue;
    }
}
