/*
 * Holds the four work-area flags of a context-menu item as a serializable value for the widget.
 */
package kd.tmc.fpm.spread.widget.style;

import java.io.Serializable;

/**
 * 右键菜单项生效的工作区：数据区、列头、行头、左上角。
 */
public class ContextMenuWorkArea implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All four flags start false, and setAllTrue is the only method that changes them. An instance
     * is therefore either all false or all true.
     */
    private boolean viewport;
    private boolean colHeader;
    private boolean rowHeader;
    private boolean corner;

    /**
     * 所有工作区均生效
     */
    public void setAllTrue() {
        this.viewport = true;
        this.colHeader = true;
        this.rowHeader = true;
        this.corner = true;
    }

    public boolean isViewport() {
        return viewport;
    }

    public boolean isColHeader() {
        return colHeader;
    }

    public boolean isRowHeader() {
        return rowHeader;
    }

    public boolean isCorner() {
        return corner;
    }
}
