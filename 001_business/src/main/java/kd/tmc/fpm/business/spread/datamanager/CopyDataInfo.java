/*
 * Holds one pasted value with its target row and column as a serializable object; the position is
 * fixed at construction, while the value can be replaced.
 */
package kd.tmc.fpm.business.spread.datamanager;

import java.io.Serializable;

/**
 * 粘贴数据信息：目标单元格的行、列及粘贴的值
 */
public class CopyDataInfo implements Serializable {

    private int row;

    private int col;

    /**
     * 粘贴的值（显示值）
     */
    private Object val;

    public CopyDataInfo(int row, int col, Object val) {
        this.row = row;
        this.col = col;
        this.val = val;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public Object getVal() {
        return val;
    }

    public void setVal(Object val) {
        this.val = val;
    }
}
