package kd.tmc.fpm.spread.utils;

import org.apache.poi.ss.util.CellReference;

/**
 * 报表坐标工具：在 0 基的列、行号与 A1 形式的单元格位置之间转换。
 * 位置串与 CellReference(row, col).formatAsString() 的结果一致，例如 col=2,row=0 为 "C1"。
 */
public class ExcelUtils {

    private static final String AREA_SEPARATOR = ":";

    /**
     * 列、行号转为单元格位置
     * @param x 列号，0基
     * @param y 行号，0基
     * @return 例如 (0,0) 为 "A1"
     */
    public static String xy2Pos(int x, int y) {
        // x=27, y=9 gives "AB10", because columns run A..Z and then AA.
        return CellReference.convertNumToColString(x) + (y + 1);
    }

    /**
     * 单元格位置取列号
     * @param pos 单元格位置，例如 "C1"，允许带 $ 绝对引用符
     * @return 0基列号，"C1" 为 2
     */
    public static int pos2X(String pos) {
        // Surrounding spaces are trimmed. For example, " $C$1 " gives 2.
        return new CellReference(pos.trim()).getCol();
    }

    /**
     * 单元格位置取行号
     * @param pos 单元格位置，例如 "C1"
     * @return 0基行号，"C1" 为 0
     */
    public static int pos2Y(String pos) {
        return new CellReference(pos.trim()).getRow();
    }

    /**
     * 由起始单元格和行、列偏移生成区域串
     * @param x 起始列
     * @param y 起始行
     * @param rowOffset 向下延伸的行数（跨行数-1），小于0按0处理
     * @param colOffset 向右延伸的列数（跨列数-1），小于0按0处理
     * @return 区域串，例如 (0,0,1,2) 为 "A1:C2"
     */
    public static String converCoord(int x, int y, int rowOffset, int colOffset) {
        // Negative offsets clamp to 0. For example, (1,1,-1,-1) gives "B2:B2".
        int endX = x + Math.max(colOffset, 0);
        int endY = y + Math.max(rowOffset, 0);
        return xy2Pos(x, y) + AREA_SEPARATOR + xy2Pos(endX, endY);
    }

    /**
     * 解析区域串
     * @param area 区域串，例如 "A1:C2" 或 "B3"
     * @return [起始行, 起始列, 行数, 列数]
     */
    public static int[] parseArea(String area) {
        // Without ":" the area is one cell. Corners may come in any order: "C2:A1" gives [0, 0, 2,
        // 3].
        String[] parts = area.split(AREA_SEPARATOR);
        int startCol = pos2X(parts[0]);
        int startRow = pos2Y(parts[0]);
        int endCol = parts.length > 1 ? pos2X(parts[1]) : startCol;
        int endRow = parts.length > 1 ? pos2Y(parts[1]) : startRow;
        return new int[]{Math.min(startRow, endRow), Math.min(startCol, endCol),
                Math.abs(endRow - startRow) + 1, Math.abs(endCol - startCol) + 1};
    }
}
