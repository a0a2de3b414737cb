/*
 * Reads cell values and styles from a POI sheet by row and column index, and tolerates rows and
 * cells that do not exist. Both index-based readers go through the private getCell, which gives
 * null for a null sheet, a negative index or an absent row. The value reader replaces a formula's
 * type with its cached result type before choosing how to read the cell. isEmptyRow reuses that
 * reader to decide whether a range of columns holds anything.
 */
package kd.tmc.fpm.business.utils;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * POI 读取工具：按行列取单元格值、样式，判断空行
 */
public class POIHelper {

    /**
     * 取单元格的值：日期格式的数值为 Date，其余为文本（数值按不带科学计数法的十进制文本，如 1000、12.5），
     * 公式取其缓存的计算结果；行或单元格不存在、空白单元格返回 null
     */
    public static Object getCellValue(int rowIndex, int colIndex, Sheet sheet) {
        Cell cell = getCell(rowIndex, colIndex, sheet);
        if (cell == null) {
            return null;
        }
        return getCellValue(cell);
    }

    /**
     * A formula cell is read by its cached result type, so a formula that yields text returns that
     * text and not the formula. Blank, error and other types return null.
     */
    public static Object getCellValue(Cell cell) {
        if (cell == null) {
            return null;
        }
        CellType cellType = cell.getCellType();
        if (cellType == CellType.FORMULA) {
            cellType = cell.getCachedFormulaResultType();
        }
        switch (cellType) {
            case STRING:
                return cell.getStringCellValue();
            case NUMERIC:
                // A number with a date format comes back as a Date, and the date conversion in
                // ImportDateTimeHelper returns such a value unchanged.
                if (DateUtil.isCellDateFormatted(cell)) {
                    return cell.getDateCellValue();
                }
                // BigDecimal.valueOf(1000.0) is 1000.0, and stripping zeros gives 1E+3, which
                // toPlainString writes as "1000"; likewise 12.50 becomes "12.5".
                return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            default:
                return null;
        }
    }

    /**
     * 取单元格样式；单元格不存在时取行样式，行也不存在时取工作簿的默认样式
     */
    public static CellStyle getCellStyle(int rowIndex, int colIndex, Sheet sheet) {
        Cell cell = getCell(rowIndex, colIndex, sheet);
        if (cell != null) {
            return cell.getCellStyle();
        }
        Row row = sheet.getRow(rowIndex);
        if (row != null && row.getRowStyle() != null) {
            return row.getRowStyle();
        }
        // If neither the cell nor the row has a style, the workbook's style at index 0 is
        // returned.
        return sheet.getWorkbook().getCellStyleAt(0);
    }

    /**
     * 行在列区间 [fromCol, toCol] 内是否全部为空
     */
    public static boolean isEmptyRow(Sheet sheet, int rowIndex, int fromCol, int toCol) {
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            return true;
        }
        // Both column bounds are inclusive. A cell holding only whitespace counts as empty, and
        // when fromCol is greater than toCol the loop never runs, so the row counts as empty.
        for (int col = fromCol; col <= toCol; col++) {
            Object cellValue = getCellValue(row.getCell(col));
            if (cellValue != null && StringUtils.isNotBlank(cellValue.toString())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shared null guard for the index-based readers: a null sheet, a negative index or a missing
     * row gives null instead of an exception.
     */
    private static Cell getCell(int rowIndex, int colIndex, Sheet sheet) {
        if (sheet == null || rowIndex < 0 || colIndex < 0) {
            return null;
        }
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            return null;
        }
        return row.getCell(colIndex);
    }
}
