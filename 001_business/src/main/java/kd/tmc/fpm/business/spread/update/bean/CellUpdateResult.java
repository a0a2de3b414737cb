/*
 * A mutable holder for the outcome of updating one cell. It carries whether the update succeeded,
 * whether the entered value must be cleared, an error message, and the cell that holds the result.
 * toString prints all four fields for logging.
 */
package kd.tmc.fpm.business.spread.update.bean;

import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 单元格更新结果：是否成功、是否需要清空录入值、错误信息及承载更新结果的单元格
 */
public class CellUpdateResult {

    private boolean success;

    /**
     * 录入值不合法，需要清空
     */
    private boolean clear;

    private String errMsg;

    /**
     * The cell that carries the updated values. It can be a different object from the cell that
     * was edited.
     */
    private Cell cell;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isClear() {
        return clear;
    }

    public void setClear(boolean clear) {
        this.clear = clear;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public Cell getCell() {
        return cell;
    }

    public void setCell(Cell cell) {
        this.cell = cell;
    }

    @Override
    public String toString() {
        return "CellUpdateResult{success=" + success + ", clear=" + clear + ", errMsg='" + errMsg + '\'' + ", cell=" + cell + '}';
    }
}
