package kd.tmc.fpm.business.spread.export.excel;

import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * description: 基础导出操作接口
 *
 */
public interface IExcelExportBasicOp {

	/**
	 * Matches characters Excel rejects in sheet names; the "|" inside the brackets is itself
	 * matched too.
	 */
	String ILLEGAL_CHARACTER_REGEX = "[/|\"|'|\\\\|*|?|\\[|\\]]";

	/**
	 * 创建工作簿 sheet
	 *
	 * @param wb   工作簿
	 * @param name sheet 名称
	 * @return sheet 对象
	 */
	default XSSFSheet createSheet(XSSFWorkbook wb, String name) {
		// Illegal characters become spaces rather than being dropped, so the name length is
		// unchanged.
		name = name.replaceAll(ILLEGAL_CHARACTER_REGEX, " ");
		// The 1-based index prefix keeps names unique, since Excel refuses duplicate sheet names;
		// e.g. the third sheet "A" becomes "3_A".
		int index = wb.getNumberOfSheets() + 1;
		XSSFSheet sheet;
		if (EmptyUtil.isNotEmpty(name)) {
			sheet = wb.createSheet(String.format("%s_%s", index, name));
		} else {
			sheet = wb.createSheet(String.format("sheet_%s", index));
		}
		return sheet;
	}

	/**
	 * 合并单元内
	 *
	 * @param sheet    sheet
	 * @param firstRow 开始行
	 * @param lastRow  结束行
	 * @param firstCol 开始列
	 * @param lastCol  结束列
	 */
	default void mergeCellRegion(XSSFSheet sheet, int firstRow, int lastRow, int firstCol, int lastCol) {
		CellRangeAddress region = new CellRangeAddress(firstRow, lastRow, firstCol, lastCol);
		// POI throws if the region covers a single cell or overlaps an existing merged region.
		sheet.addMergedRegion(region);
	}

	/**
	 * 冻结窗格展示
	 *
	 * @param sheet    sheet
	 * @param fzColInx 冻结列
	 * @param fzRowInx 冻结行
	 */
	default void freezeRegion(XSSFSheet sheet, int fzColInx, int fzRowInx) {
		sheet.createFreezePane(fzColInx, fzRowInx);
	}

	/**
	 * 自定义样式
	 *
	 * @param xssfCellStyle xssf 样式
	 * @param cell          cell
	 * @param xssfWB
	 */
	default void customStyles(XSSFCellStyle xssfCellStyle, kd.tmc.fpm.spread.widget.core.Cell cell, XSSFWorkbook xssfWB) {
		// noop
	}

	/**
	 * 自适应宽度
	 * @param sheet sheet
	 * @param col 要自适应的列
	 * @param width 最大宽度
	 */
	default void adaptiveWidth(XSSFSheet sheet, int col, int width) {
		// Passing true makes auto-size account for merged cells.
		sheet.autoSizeColumn(col, true);
		int cellWidth = sheet.getColumnWidth(col);
		// Width is in 1/256 character units, so the cap bounds very long text columns.
		if(cellWidth > width) {
			sheet.setColumnWidth(col, width);
		}
	}
}
