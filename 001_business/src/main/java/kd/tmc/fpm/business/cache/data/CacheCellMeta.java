/*
 * Holds the settings that describe a cached block of cells: the property list, lengths, offsets,
 * maxima, counts, the row and column `ReportCalcTree` trees, page-level `ReportCalcVal` entries
 * and a map from integers to sets of integers. Each field is set through a plain setter. Until
 * then, numbers are 0 and references are null.
 */
package kd.tmc.fpm.business.cache.data;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;

public class CacheCellMeta {


    private List<String> propList;
    private int colLen;
    private int rowLen;

    private int colOffSet;
    private int rowOffSet;
    private int maxCol;
    private int maxRow;
    private int blockCnt;
    private int totalCnt;

    private ReportCalcTree colDimTree;
    private ReportCalcTree rowDimTree;
    private List<ReportCalcVal> pageCalcValList;
    private Map<Integer,Set<Integer>> rowNonEmptyValMap;

    /**
     * Multiplies the two lengths, so 4 columns by 3 rows gives 12. It returns 0 until both lengths
     * are set, and the `int` product wraps silently on overflow.
     */
    public int getDataCnt(){
        return this.colLen * this.rowLen;
    }

    public List<String> getPropList() {
        return propList;
    }

    public void setPropList(List<String> propList) {
        this.propList = propList;
    }

    public int getColLen() {
        return colLen;
    }

    public void setColLen(int colLen) {
        this.colLen = colLen;
    }

    public int getRowLen() {
        return rowLen;
    }

    public void setRowLen(int rowLen) {
        this.rowLen = rowLen;
    }

    public int getColOffSet() {
        return colOffSet;
    }

    public void setColOffSet(int colOffSet) {
        this.colOffSet = colOffSet;
    }

    public int getRowOffSet() {
        return rowOffSet;
    }

    public void setRowOffSet(int rowOffSet) {
        this.rowOffSet = rowOffSet;
    }

    public int getBlockCnt() {
        return blockCnt;
    }

    public void setBlockCnt(int blockCnt) {
        this.blockCnt = blockCnt;
    }

    public int getMaxCol() {
        return maxCol;
    }

    public void setMaxCol(int maxCol) {
        this.maxCol = maxCol;
    }

    public int getMaxRow() {
        return maxRow;
    }

    public void setMaxRow(int maxRow) {
        this.maxRow = maxRow;
    }

    public int getTotalCnt() {
        return totalCnt;
    }

    public void setTotalCnt(int totalCnt) {
        this.totalCnt = totalCnt;
    }

    public ReportCalcTree getColDimTree() {
        return colDimTree;
    }

    public void setColDimTree(ReportCalcTree colDimTree) {
        this.colDimTree = colDimTree;
    }

    public ReportCalcTree getRowDimTree() {
        return rowDimTree;
    }

    public void setRowDimTree(ReportCalcTree rowDimTree) {
        this.rowDimTree = rowDimTree;
    }

    public List<ReportCalcVal> getPageCalcValList() {
        return pageCalcValList;
    }

    public void setPageCalcValList(List<ReportCalcVal> pageCalcValList) {
        this.pageCalcValList = pageCalcValList;
    }

    public Map<Integer, Set<Integer>> getRowNonEmptyValMap() {
        return rowNonEmptyValMap;
    }

    public void setRowNonEmptyValMap(Map<Integer, Set<Integer>> rowNonEmptyValMap) {
        this.rowNonEmptyValMap = rowNonEmptyValMap;
    }
}
