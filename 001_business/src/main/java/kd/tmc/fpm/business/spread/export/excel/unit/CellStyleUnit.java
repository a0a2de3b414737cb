/*
 * Caches Apache POI cell styles for one workbook, so that cells with the same styling properties
 * share one XSSFCellStyle. obtainEntityUnit builds a key from a cell's background and text
 * colours, lock flag, horizontal alignment, indent level and amount type. It returns the cached
 * style for that key, or copies the default style and applies those properties to it.
 * generateGroupKey and createCommonCellStyle have to cover the same properties. If one is changed
 * without the other, cells that look different would end up sharing a cached style.
 */
package kd.tmc.fpm.business.spread.export.excel.unit;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fpm.business.spread.export.utils.ColorUtils;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class CellStyleUnit implements IEntityUnit<XSSFCellStyle, Cell> {
    /**
     * Maps a group key to its style. It lives as long as this instance, and every style in it
     * belongs to xssfWB.
     */
    private Map<String, XSSFCellStyle> units = null;

    /**
     * 用于创建字体、样式
     */
    private XSSFWorkbook xssfWB = null;

    /**
     * 默认样式，用于拷贝
     */
    private XSSFCellStyle defaultCellStyle = null;
    public CellStyleUnit(XSSFWorkbook xssfWB) {
        this.xssfWB = xssfWB;
        this.units = new HashMap<>(16);
        // One blank style is created in the workbook up front, and each new cached style starts as
        // a copy of it.
        this.defaultCellStyle =  xssfWB.createCellStyle();
    }

    @Override
    public XSSFCellStyle obtainEntityUnit(Cell cell) {
        String key = this.generateGroupKey(cell);
        XSSFCellStyle xssfCellStyle = units.get(key);
        if (xssfCellStyle != null) {
            return xssfCellStyle;
        } else {
            // A cache miss copies the blank default, so each key gets its own style object, and
            // later changes never affect styles that are already cached.
            XSSFCellStyle newCellStyle = this.defaultCellStyle.copy();
            //合并cellStyle其他公共属性
            this.createCommonCellStyle(cell, newCellStyle);
            this.units.put(key, newCellStyle);
            return newCellStyle;
        }
    }

    private XSSFCellStyle createCommonCellStyle(Cell cell, XSSFCellStyle cellStyle) {
        CellStyleInfo styleInfo = cell.getStyleInfo();

        //背景颜色
        int[] bkcRGB = ColorUtils.toRGB(styleInfo.getBkc());

        // A fill is applied only when the background converts to exactly three components;
        // otherwise the style keeps no fill pattern.
        if ((bkcRGB != null) && (bkcRGB.length == 3)) {
            XSSFColor color = new XSSFColor(new Color(bkcRGB[0], bkcRGB[1], bkcRGB[2]), new DefaultIndexedColorMap());
            cellStyle.setFillForegroundColor(color);
            cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        //前景颜色
        int[] frcRGB = ColorUtils.toRGB(styleInfo.getFrc());
        // A new font is created for every new style. Cached styles reuse theirs, so fonts grow
        // with the number of distinct keys, not with the number of cells.
        XSSFFont font = xssfWB.createFont();
        if ((frcRGB != null) && (frcRGB.length == 3)) {
            XSSFColor color = new XSSFColor(new Color(frcRGB[0], frcRGB[1], frcRGB[2]), new DefaultIndexedColorMap());
            font.setColor(color);

        }
        font.setFontName(ResManager.loadKDString("宋体","CellStyleUnit_0","tmc-fpm-business"));
        font.setFontHeightInPoints((short) 10);
        cellStyle.setFont(font);
        // 保护状态和模型一致
        cellStyle.setLocked(cell.isLock());
        // 对齐拿默认对齐方式，若有缩进则左对齐
        int va = styleInfo.getHa();
        // The model's alignment is shifted by one into POI's enum order, where 0 is GENERAL; for
        // example, ha 0 gives LEFT, 1 gives CENTER and 2 gives RIGHT.
        cellStyle.setAlignment(HorizontalAlignment.forInt(va + 1));
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        // 数值进行对齐2位小数
        DataFormat dataFormat = xssfWB.createDataFormat();

        // Amount cells override the alignment with RIGHT and use a two-decimal format with
        // thousands separators, so 1234.5 displays as 1,234.50.
        if(cell.getCellType() == CellTypeEnum.AMOUNT) {
            cellStyle.setDataFormat(dataFormat.getFormat("#,##0.00"));
            cellStyle.setAlignment(HorizontalAlignment.RIGHT);
        }
        // The indent check runs after the amount check, so an indented amount cell keeps the
        // number format but ends up left-aligned.
        if (cell.getLevel() > 0) {
            cellStyle.setIndention((short)cell.getLevel());
            cellStyle.setAlignment(HorizontalAlignment.LEFT);
        }
        return cellStyle;
    }

    // 按样式相关属性生成缓存键，属性相同的单元格共用同一样式
    private String generateGroupKey(Cell cell) {
        List<String> flags = new ArrayList<>(6);
        CellStyleInfo styleInfo = cell.getStyleInfo();
        //背景颜色
        int[] bkcRGBArrays = ColorUtils.toRGB(styleInfo.getBkc());
        //bkcRGBArrays为空时使用默认值
        String bkcRGB = "000";
        // A null conversion falls back to "000", which has no commas and so cannot clash with a
        // real triple such as "0,0,0".
        if (null != bkcRGBArrays) {
            bkcRGB =  String.format("%1$d,%2$d,%3$d", bkcRGBArrays[0], bkcRGBArrays[1], bkcRGBArrays[2]);
        }
        flags.add(bkcRGB);

        //前景颜色
        int[] frcRGBArrays = ColorUtils.toRGB(styleInfo.getFrc());
        String frcRGB = "000";
        if (frcRGBArrays != null) {
            frcRGB = String.format("%1$d,%2$d,%3$d", frcRGBArrays[0], frcRGBArrays[1], frcRGBArrays[2]);
        }
        flags.add(frcRGB);

        // The key records every property the style builder reads. For example, a white background,
        // no text colour, unlocked, ha 0, level 2 amount cell gives
        // "255,255,255_000_unlock_0_indent_2_amount".
        if(cell.isLock()){
            flags.add("lock");
        }else{
            flags.add("unlock");
        }
        int va = styleInfo.getHa();
        flags.add(String.format("%1$d", va));

        // The level number goes into the key only when it is positive, because
        // createCommonCellStyle sets an indent only in that case.
        if(cell.getLevel() > 0){
            flags.add("indent");
            flags.add(Integer.toString(cell.getLevel()));
        }else{
            flags.add("unindent");
        }
        // Only amount cells add a flag, because non-amount cells share the same format and
        // alignment handling whatever their type.
        if(cell.getCellType() == CellTypeEnum.AMOUNT){
            flags.add("amount");
        }
        return flags.stream().collect(Collectors.joining("_"));
    }
}
