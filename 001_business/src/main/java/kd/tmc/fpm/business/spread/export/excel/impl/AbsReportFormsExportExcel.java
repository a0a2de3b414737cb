/*
 * Drives a spreadsheet export in a fixed order. A subclass first loads its data, then fills an
 * ordered map of sheet name to spread sheet and names the file. Each sheet's cells are then
 * written into an XSSF workbook, which is serialized to bytes and saved as a temporary file URL.
 * Cells are grouped by row, styled through one shared style unit, merged where they span, and
 * their columns are auto-sized up to a cap.
 */
package kd.tmc.fpm.business.spread.export.excel.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.spread.export.IReportFormsExport;
import kd.tmc.fpm.business.spread.export.excel.IExcelExportBasicOp;
import kd.tmc.fpm.business.spread.export.excel.unit.CellStyleUnit;
import kd.tmc.fpm.business.spread.export.excel.unit.IEntityUnit;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Sheet;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * description: 基础报表Excel导出
 *
 */
public abstract class AbsReportFormsExportExcel implements IReportFormsExport, IExcelExportBasicOp {

	private static Log logger = LogFactory.getLog(AbsReportFormsExportExcel.class);

	/**
	 * 查询报表计算后的结果
	 */
	protected abstract void getOriginalData();

	/**
	 * Puts one entry per sheet into the given map and returns the Excel file name; leaving the map
	 * empty makes export fail with a no-data message.
	 */
	protected abstract String exportParamsPrepare(Map<String, Sheet> sheetMap);

	@Override
	public Tuple<Boolean,String> export() {

		String url = null;

		// 1.查询数据
		getOriginalData();

		// 2. 构建 sheet 数据参数
		Map<String, Sheet> sheetMap = new LinkedHashMap<>(16);

		// 3. 导出数据构建
		String excelName = exportParamsPrepare(sheetMap);
		// Sheets keep the order the subclass inserted them, since the map is a LinkedHashMap; an
		// empty map ends the export here before any workbook is built.
		if (EmptyUtil.isEmpty(sheetMap)) {
			return Tuple.create(Boolean.FALSE, ResManager.loadKDString("导出失败，没有导出的数据。", "AbsReportFormsExportExcel_0", "tmc-fpm-business", new Object[0]));
		}

		// 4. 基于导出数据构建工作簿 work book
		XSSFWorkbook xssfWB = generateWorkBook(sheetMap, excelName);
		if (EmptyUtil.isEmpty(xssfWB)) {
			return Tuple.create(Boolean.FALSE, String.format(ResManager.loadKDString("当前 %1$s 没有任何内容导出。", "AbsReportFormsExportExcel_1", "tmc-fpm-business", new Object[0]), excelName));
		}

		// 5.输出文件流
		ByteArrayOutputStream outStream = null;
		ByteArrayInputStream inStream = null;
		try {
			outStream = new ByteArrayOutputStream();
			// The whole workbook is written into memory and copied into a fresh input stream,
			// which createTmpfile saves and closes.
			xssfWB.write(outStream);
			outStream.flush();
			inStream = new ByteArrayInputStream(outStream.toByteArray());
			// 6、生成临时文件地址
			url = createTmpfile(inStream, excelName);
		} catch (IOException e) {
			logger.error(e);
			// Only IOException becomes a failure result here; the unchecked business error from
			// createTmpfile leaves the method.
			return Tuple.create(Boolean.FALSE, String.format(ResManager.loadKDString("导出失败: %1$s", "AbsReportFormsExportExcel_2", "tmc-fpm-business", new Object[0]), e.getMessage()));
		} finally {
			// Each resource is closed separately and close errors are only logged, so the result
			// already chosen is returned unchanged.
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
			if (xssfWB != null) {
				try {
					xssfWB.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
		}
		return Tuple.create(Boolean.TRUE, url);
	}

	private XSSFWorkbook generateWorkBook(Map<String, Sheet> sheetMap, String name) {
		logger.info(String.format("开始导出 %s 报表: 共 %s Sheet页。", name,  sheetMap.size()));
		if (EmptyUtil.isEmpty(sheetMap)) {
			logger.info(String.format("当前 %s 没有任何内容导出。", name));
			return null;
		}
		XSSFWorkbook xssfWB = new XSSFWorkbook();
		// One style unit serves every sheet of the workbook and is asked for a style per cell.
		IEntityUnit<XSSFCellStyle, kd.tmc.fpm.spread.widget.core.Cell> cellStyleUnit = new CellStyleUnit(xssfWB);
		Set<Map.Entry<String, Sheet>> entries = sheetMap.entrySet();
		for (Map.Entry<String, Sheet> entry : entries) {

			// sheet 数据
			String sheetName = entry.getKey();
			List<kd.tmc.fpm.spread.widget.core.Cell> dataSource = entry.getValue().getCellList();
			// createSheet replaces characters Excel forbids with spaces and prefixes the workbook
			// position, e.g. the second key "A/B" becomes sheet "2_A B".
			XSSFSheet sheet = createSheet(xssfWB, sheetName);

			// hook
			hook(dataSource, sheet, xssfWB);

			// 按行组件 map
			Map<Integer, List<kd.tmc.fpm.spread.widget.core.Cell>> cellsByRowMap = dataSource.stream()
					.filter(Objects::nonNull)
					.sorted((a, b) -> a.getRow() - b.getRow())
					.collect(Collectors.groupingBy(o -> o.getRow()));

			// Null cells are dropped and the rest grouped by row index; each group becomes one
			// sheet row at that index.
			Set<Map.Entry<Integer, List<kd.tmc.fpm.spread.widget.core.Cell>>> rowEntrys = cellsByRowMap.entrySet();

			// Spanning cells are collected across all rows and merged only after every row has
			// been written.
			List<kd.tmc.fpm.spread.widget.core.Cell> needMergeCells = new ArrayList<>(10);

			Set<Integer> cols = new HashSet<>(10);

			for (Map.Entry<Integer, List<kd.tmc.fpm.spread.widget.core.Cell>> rowEntry : rowEntrys) {
				// 创建行
				XSSFRow sxssfRow = sheet.createRow(rowEntry.getKey());
				sxssfRow.setHeightInPoints(22);
				List<kd.tmc.fpm.spread.widget.core.Cell> cells = rowEntry.getValue();
				for (kd.tmc.fpm.spread.widget.core.Cell cell : cells) {
					cols.add(cell.getCol());
					// 创建列
					XSSFCell xssfCell = sxssfRow.createCell(cell.getCol());
					Object value = cell.getDisplayValue();
					String displayVal = Optional.ofNullable(value).map(Object::toString).orElseGet(() -> "");
					// Amount cells are written as numbers parsed through BigDecimal, so a
					// non-numeric display text throws NumberFormatException out of export, and an
					// empty amount becomes an empty text cell; other cells keep their trimmed
					// text.
					if(cell.getCellType() == CellTypeEnum.AMOUNT) {
						if(EmptyUtil.isNoEmpty(displayVal)) {
							xssfCell.setCellValue((new BigDecimal(displayVal)).doubleValue());
						}else {
							xssfCell.setCellValue("");
						}
					}else {
						xssfCell.setCellValue(displayVal.trim());
					}
					if(EmptyUtil.isNoEmpty(cell.getFormula())) {
						// The first character of the formula string is dropped before it is passed
						// to POI.
						xssfCell.setCellFormula(cell.getFormula().substring(1));
					}
					// cell.style
					XSSFCellStyle xssfCellStyle = cellStyleUnit.obtainEntityUnit(cell);
					// hook
					customStyles(xssfCellStyle, cell, xssfWB);
					// 存储样式
					xssfCell.setCellStyle(xssfCellStyle);
				}

				List<kd.tmc.fpm.spread.widget.core.Cell> spanCells = cells.stream()
						.filter(Objects::nonNull)
						.filter(o -> o.getColSpan() != 1 || o.getRowSpan() != 1)
						.collect(Collectors.toList());

				needMergeCells.addAll(spanCells);
			}

			// 合并单元
			for (kd.tmc.fpm.spread.widget.core.Cell mergeCell : needMergeCells) {
				int firstRow = mergeCell.getRow();
				// Spans count the cell itself, so a cell at row 2, column 3 with rowSpan 2 and
				// colSpan 3 merges rows 2 to 3 and columns 3 to 5.
				int lastRow = firstRow + mergeCell.getRowSpan() - 1;
				int firstCol = mergeCell.getCol();
				int lastCol = firstCol + mergeCell.getColSpan() - 1;
				mergeCellRegion(sheet, firstRow, lastRow, firstCol, lastCol);
			}

			// Each used column is auto-sized and then capped at 8000 in POI column-width units.
			cols.forEach(col -> {
				adaptiveWidth(sheet, col, 8000);
			});
		}
		return xssfWB;
	}

	/**
	 * Runs once per sheet right after it is created and before any cell is written; does nothing
	 * by default.
	 */
	protected void hook(List<kd.tmc.fpm.spread.widget.core.Cell> dataSource, XSSFSheet sheet, XSSFWorkbook xssfWB) {
		return;
	}
}
