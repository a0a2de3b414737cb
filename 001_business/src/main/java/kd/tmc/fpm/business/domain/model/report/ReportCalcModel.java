/*
 * Holds one report as a grid of ReportCalcVal cells, split into page-dimension, column-header,
 * row-header, data and extra lists, plus optional row and column header trees and the offsets
 * where the data block starts. getReportCalcVal finds which region a (col, row) position falls in
 * and returns the cell there. It indexes directly when both trees are set and searches otherwise.
 * getDimensionInfo turns a position into dimension ids and member values by joining what the trees
 * yield with the page dimensions. A lazily built map from row to data cells is shared by
 * getReportCalcValByRow, initDetailReportCalcValGroupMap and the column-tree-only branch of
 * getDimensionInfo.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

import org.apache.commons.collections.MapUtils;

public class ReportCalcModel implements Serializable {
	private List<ReportCalcVal> pageDimValList = new ArrayList<>(4);
	private List<ReportCalcVal> colDimValList = new ArrayList<>(4);
	private List<ReportCalcVal> rowDimValList = new ArrayList<>(4);
	private List<ReportCalcVal> dataValList = new ArrayList<>(512);
	private List<ReportCalcVal> extValList = new ArrayList<>(4);
	/**
	 * Marked transient, so Java serialization does not write it and it is null after
	 * deserialization until set again.
	 */
	private transient DimensionIndexTree indexTree;
	private ReportCalcTree rowTree;
	private ReportCalcTree colTree;
	/**
	 * colOffset and rowOffset are the first column and row of the data block; lower indexes hold
	 * header cells, and the lookups subtract these offsets to get positions inside the block.
	 */
	private int colOffset;
	private int rowOffset;

	/** 不固定模板和不折叠行或列的模板，可以先按行分组再查询具体行和列单元格 */
	private Map<Integer, List<ReportCalcVal>> detailReportCalcValGroupByRow;

    /**
     * 兼容FIXED报表返回维度信息
     * @param col
     * @param row
     * @return DimensionInfoBean
     */
    @Deprecated
	public DimensionInfoBean getFixedTemplateDimensionInfo(int col, int row) {
        DimensionInfoBean pageDimInfoBean = new DimensionInfoBean();
        for (ReportCalcVal reportCalcVal : pageDimValList) {
            pageDimInfoBean.getDimensionIdList().add(reportCalcVal.getDimensionId());
            pageDimInfoBean.getMemberIdList().add(reportCalcVal.getValue());
        }

        DimensionInfoBean colDimList = null;
        DimensionInfoBean rowDimList = null;
        // This variant needs both header trees, so a template with only a column tree fails here
        // but works in getDimensionInfo.
        if (colTree == null || rowTree == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("通过行列号获取维度信息失败，对应的行或列树为空。[row=%1$s, col=%2$s]", "ReportCalcModel_0", "tmc-fpm-business",
                    new Object[0]), row, col));
        }
        colDimList = colTree.getDimInfoByLocation(col,colOffset);
        rowDimList = rowTree.getDimInfoByLocation(row,rowOffset);
        DimensionInfoBean dimensionInfoBean = DimensionInfoBean.concat(colDimList, rowDimList, pageDimInfoBean);
        return dimensionInfoBean;
	}
	/**
	 * With both trees this gives the same result as getFixedTemplateDimensionInfo; with only a
	 * column tree it builds values from the header path and the data row; with no column tree it
	 * throws KDBizException.
	 */
	public DimensionInfoBean getDimensionInfo(int col,int row){
		DimensionInfoBean dimensionInfoBean = null;

		DimensionInfoBean pageDimInfoBean = new DimensionInfoBean();
		for (ReportCalcVal reportCalcVal : pageDimValList){
			pageDimInfoBean.getDimensionIdList().add(reportCalcVal.getDimensionId());
			pageDimInfoBean.getMemberIdList().add(reportCalcVal.getValue());
		}

		if (colTree != null && rowTree != null){
			DimensionInfoBean colDimList = colTree.getDimInfoByLocation(col, colOffset);
			DimensionInfoBean rowDimList = rowTree.getDimInfoByLocation(row, rowOffset);
			dimensionInfoBean = DimensionInfoBean.concat(colDimList,rowDimList, pageDimInfoBean);
		}else if (colTree != null){
			DimensionInfoBean colDimList = new DimensionInfoBean();
			List<ReportCalcValTreeNode> leafList = colTree.getLeafList();
			List<ReportCalcVal> reportCalcValByRow = getReportCalcValByRow(row);
			// Indexes the requested row's data cells by column. Collectors.toMap throws
			// IllegalStateException if two cells in the row share a column, and a row without data
			// gives an empty map, so every node below is skipped.
			Map<Integer, ReportCalcVal> rowDataByColMap =
					reportCalcValByRow.stream().collect(Collectors.toMap(ReportCalcVal::getCol, Function.identity()));

			for (ReportCalcValTreeNode node : leafList){
				ReportCalcVal currLeafCalcVal = node.getCalcVal();
				// A leaf is used when it sits directly under the root or has no parent, whatever
				// col is, or when its span covers col. Example: a leaf at col 4 with colSpan 2
				// covers columns 4 and 5, so col 5 selects it.
				if (node.getParent() == null || node.getParent() == colTree.getRoot()
						|| (currLeafCalcVal.getCol() <= col && currLeafCalcVal.getEndCol() >= col)){
					while (node != null && node != colTree.getRoot()){
						// Skip-value and remark nodes add nothing, but the walk still continues to
						// their ancestors.
						if (node.isSkipVal() || node.isRemark()){
							node = node.getParent();
							continue;
						}
						ReportCalcVal calcVal = node.getCalcVal();
                        Long dimensionId = calcVal.getDimensionId();
                        ReportCalcVal cell = rowDataByColMap.get(calcVal.getCol());
                        if (Objects.isNull(cell)){
                            node = node.getParent();
                            continue;
                        }
                        Object value = cell.getValue();

                        boolean isDim = true;
                        // When a node's value equals its dimension id, the member comes from this
                        // row's data cell. Otherwise the node's own value is the member, but only
                        // if its span covers col, and a node outside the span is dropped.
                        if (!dimensionId.equals(calcVal.getValue())){
                            if (calcVal.getCol() <= col && calcVal.getEndCol() >= col){
                                value = calcVal.getValue();
                            }else {
                                isDim = false;
                            }
                        }
                        if (isDim){
                            colDimList.getDimensionIdList().add(dimensionId);
                            colDimList.getMemberIdList().add(value);
                        }
                        node = node.getParent();
					}
				}
			}

			dimensionInfoBean = DimensionInfoBean.concat(colDimList, pageDimInfoBean);

		}else {
			throw new KDBizException(ResManager.loadKDString("行列维信息异常", "ReportCalcModel_1", "tmc-fpm-business",
					new Object[0]));
		}

		return dimensionInfoBean;
	}


	/**
	 * Returns null when the chosen region's list has no cell at the position.
	 */
	public ReportCalcVal getReportCalcVal(int col,int row){
		ReportCalcVal calcVal = null;
		int maxRow = 0;
		if (rowTree != null){
			// With a row tree the data block has one row per leaf, e.g. rowOffset 2 and 5 leaves
			// give maxRow 6. Without a tree the largest row in dataValList is used, and an empty
			// dataValList makes get() throw NoSuchElementException. Columns follow the same rule.
			maxRow = rowOffset + rowTree.getLeafList().size() - 1;
		}else {
			maxRow = dataValList.stream().max((a,b) ->{
				return a.getRow() - b.getRow();
			}).get().getRow();
		}
		int maxCol = 0;
		if (colTree != null){
			maxCol = colOffset + colTree.getLeafList().size() - 1;
		}else {
			maxCol = dataValList.stream().max((a,b) ->{
				return a.getCol() - b.getCol();
			}).get().getCol();
		}
		// Cells left of the data block, from the first data row down, are row header cells.
		if (0 <= col && col < colOffset && row >= rowOffset){
			calcVal = rowDimValList.stream().filter(o -> o.getCol() == col && o.getRow() == row).findFirst().orElseGet(() ->{
				return null;
			});
		}else if (0 <= row && row < rowOffset){
			calcVal = rowDimValList.stream().filter(o -> o.getCol() == col && o.getRow() == row).findFirst().orElseGet(() ->{
				return null;
			});
		}else if (row >= rowOffset && row <= maxRow && col >= colOffset && col <= maxCol){
			if (colTree != null && rowTree != null){
				// Direct indexing expects dataValList to be ordered row by row, with one cell per
				// column leaf. Example: rowOffset 2, colOffset 1 and 3 column leaves put (col 3,
				// row 4) at index (4-2)*3 + (3-1) = 8.
				int rowIdx = row - rowOffset;
				int colIdx = col - colOffset;
				int colLen = colTree.getLeafList().size();
				calcVal = dataValList.get(rowIdx*colLen+colIdx);
			}else {
				calcVal = dataValList.stream().filter(o -> o.getCol() == col && o.getRow() == row).findFirst().orElseGet(() ->{
					return null;
				});
			}
		}else {
			calcVal = extValList.stream().filter(o -> o.getCol() == col && o.getRow() == row).findFirst().orElseGet(() ->{
				return null;
			});
		}
		return calcVal;
	}


	/**
	 * Groups dataValList by row on first use and returns that row's cells, or an immutable empty
	 * list. The map is rebuilt whenever it is null or empty, so an empty dataValList is regrouped
	 * on every call. Once the map is filled, later changes to dataValList are not seen until the
	 * map is reset.
	 */
	public List<ReportCalcVal> getReportCalcValByRow (int row) {
		if (MapUtils.isEmpty(detailReportCalcValGroupByRow)) {
			detailReportCalcValGroupByRow = dataValList.stream().collect(Collectors.groupingBy(ReportCalcVal::getRow));
		}

		return detailReportCalcValGroupByRow.getOrDefault(row, Collections.emptyList());
	}

	/**
	 * 报表展现需要一次性全量一行一行的查询详情，提前初始化一个缓存，避免每一行都需要频繁进行list过滤和分组操作
	 */
	public void initDetailReportCalcValGroupMap () {
		// Uses the same condition as getReportCalcValByRow, so whichever method runs first builds
		// the map and the other reuses it.
		if (MapUtils.isEmpty(detailReportCalcValGroupByRow)) {
			detailReportCalcValGroupByRow = dataValList.stream().collect(Collectors.groupingBy(ReportCalcVal::getRow));
		}
	}


	@Deprecated
	public ReportCalcVal getReportCalcValOld( int col, int row){
		// Searches the page, column, row and data lists in that order, but not extValList. It
		// returns the first cell whose row and col match, or null, so earlier lists win where
		// positions overlap.
		List<ReportCalcVal> reportCalcValList = new ArrayList<>(10);
		if (getPageDimValList() != null){
			reportCalcValList.addAll(getPageDimValList());
		}
		if (getColDimValList() != null){
			reportCalcValList.addAll(getColDimValList());
		}
		if (getRowDimValList() != null){
			reportCalcValList.addAll(getRowDimValList());
		}
		if (getDataValList() != null) {
			reportCalcValList.addAll(getDataValList());
		}
		return Optional.ofNullable(reportCalcValList.stream().filter(item -> (item.getRow() == row && item.getCol() == col))
				.findFirst()).get().orElse(null);
	}

	public List<ReportCalcVal> getPageDimValList() {
		return pageDimValList;
	}

	public void setPageDimValList(List<ReportCalcVal> pageDimValList) {
		this.pageDimValList = pageDimValList;
	}

	public List<ReportCalcVal> getColDimValList() {
		return colDimValList;
	}

	public void setColDimValList(List<ReportCalcVal> colDimValList) {
		this.colDimValList = colDimValList;
	}

	public List<ReportCalcVal> getRowDimValList() {
		return rowDimValList;
	}

	public void setRowDimValList(List<ReportCalcVal> rowDimValList) {
		this.rowDimValList = rowDimValList;
	}

	public List<ReportCalcVal> getDataValList() {
		return dataValList;
	}

	/**
	 * Replacing the list leaves detailReportCalcValGroupByRow grouped from the previous list until
	 * that map is reset.
	 */
	public void setDataValList(List<ReportCalcVal> dataValList) {
		this.dataValList = dataValList;
	}

	public List<ReportCalcVal> getExtValList() {
		return extValList;
	}

	public void setExtValList(List<ReportCalcVal> extValList) {
		this.extValList = extValList;
	}

	public DimensionIndexTree getIndexTree() {
		return indexTree;
	}

	public void setIndexTree(DimensionIndexTree indexTree) {
		this.indexTree = indexTree;
	}

	public int getColOffset() {
		return colOffset;
	}

	public void setColOffset(int colOffset) {
		this.colOffset = colOffset;
	}

	public int getRowOffset() {
		return rowOffset;
	}

	public void setRowOffset(int rowOffset) {
		this.rowOffset = rowOffset;
	}

	public ReportCalcTree getRowTree() {
		return rowTree;
	}

	public void setRowTree(ReportCalcTree rowTree) {
		this.rowTree = rowTree;
	}

	public ReportCalcTree getColTree() {
		return colTree;
	}

	public void setColTree(ReportCalcTree colTree) {
		this.colTree = colTree;
	}

	public Map<Integer, List<ReportCalcVal>> getDetailReportCalcValGroupByRow() {
		return detailReportCalcValGroupByRow;
	}

	/**
	 * Passing null or an empty map makes the next row lookup regroup dataValList.
	 */
	public void setDetailReportCalcValGroupByRow(Map<Integer, List<ReportCalcVal>> detailReportCalcValGroupByRow) {
		this.detailReportCalcValGroupByRow = detailReportCalcValGroupByRow;
	}
}
