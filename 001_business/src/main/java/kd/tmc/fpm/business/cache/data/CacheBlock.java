/*
 * A block of consecutive cell slots in the page cache; saving, loading and indexing happen in
 * CellDataSource, which fills cellList with exactly end minus start slots.
 */
package kd.tmc.fpm.business.cache.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 单元格缓存块：按单元格线性序号（行 * 列数 + 列）划分的一段连续单元格。
 * start 含，end 不含；cellList 的第 i 个元素对应序号 start + i，无单元格的位置为 null。
 */
public class CacheBlock {

    private int start;

    private int end;

    /**
     * Starts empty, so a bare new block has no slots until a list is set.
     */
    private List<CacheCell> cellList = new ArrayList<>(0);

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public List<CacheCell> getCellList() {
        return cellList;
    }

    public void setCellList(List<CacheCell> cellList) {
        this.cellList = cellList;
    }
}
