/*
 * Holds the cell list of a report sheet and the header boundary indexes. getRows and getCols
 * derive the full 0-based index ranges the cells cover, with spans included. They scan the list on
 * each call and cache nothing, so after cells are added or moved the next call already reflects
 * the change.
 */
package kd.tmc.fpm.spread.widget.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 报表页签：单元格列表及表头（冻结）区域的结束行、列。
 */
public class Sheet implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Cell> cellList = new ArrayList<>(0);

    /**
     * 列维表头占用的行数（表头结束行的下一行）
     */
    private int rowEndInx;

    /**
     * 行维表头占用的列数（表头结束列的下一列）
     */
    private int colEndInx;

    public List<Cell> getCellList() {
        return cellList;
    }

    public void setCellList(List<Cell> cellList) {
        this.cellList = cellList;
    }

    public int getRowEndInx() {
        return rowEndInx;
    }

    public void setRowEndInx(int rowEndInx) {
        this.rowEndInx = rowEndInx;
    }

    public int getColEndInx() {
        return colEndInx;
    }

    public void setColEndInx(int colEndInx) {
        this.colEndInx = colEndInx;
    }

    /**
     * 页签占用的全部行号，从0到单元格（含跨行）所及的最大行
     */
    public List<Integer> getRows() {
        // Starting at -1 means an empty list, or a list of only null cells, gives an empty index
        // list.
        int maxRow = -1;
        for (Cell cell : cellList) {
            if (Objects.nonNull(cell)) {
                // Example: a cell at row 3 with rowSpan 2 covers up to row 4 (3+2-1). With rowSpan
                // 0, max(0,1) counts it as one row, so it reaches row 3.
                maxRow = Math.max(maxRow, cell.getRow() + Math.max(cell.getRowSpan(), 1) - 1);
            }
        }
        return indexList(maxRow);
    }

    /**
     * 页签占用的全部列号，从0到单元格（含跨列）所及的最大列
     */
    public List<Integer> getCols() {
        int maxCol = -1;
        for (Cell cell : cellList) {
            if (Objects.nonNull(cell)) {
                // The same rule applies to columns, e.g. col 5 with colSpan 1 gives 5.
                maxCol = Math.max(maxCol, cell.getCol() + Math.max(cell.getColSpan(), 1) - 1);
            }
        }
        return indexList(maxCol);
    }

    /**
     * Returns 0..maxInx in ascending order. For maxInx -1 the initial capacity is 0 and the loop
     * body never runs.
     */
    private List<Integer> indexList(int maxInx) {
        List<Integer> indexList = new ArrayList<>(maxInx + 1);
        for (int i = 0; i <= maxInx; i++) {
            indexList.add(i);
        }
        return indexList;
    }
}
