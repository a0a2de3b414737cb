/*
 * Turns an imported cell value into a Date. Date values are returned as they are, and numbers are
 * read as Excel day serials. Text is tried against each listed pattern in turn and then checked
 * for a numeric serial. Null or blank input gives null, and text that matches nothing raises a
 * business exception naming the sheet and the row.
 */
package kd.tmc.fpm.business.utils;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Sheet;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 引入数据的日期处理：把单元格中文本或数值形式的日期转换为日期
 */
public class ImportDateTimeHelper {

    /**
     * 支持的日期格式
     */
    private static final String[] DATE_PATTERNS = {
            "yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd", "yyyy.MM.dd", "yyyyMMdd", "yyyy年MM月dd日"
    };

    /**
     * 单元格值转日期
     *
     * @param cellValue 单元格值（文本或 Excel 日期序号）
     * @param row       行号（从0开始）
     * @param sheet     sheet页
     * @return 日期，空值返回 null
     */
    public static Date handleDateValue(Object cellValue, int row, Sheet sheet) {
        if (cellValue == null) {
            return null;
        }
        if (cellValue instanceof Date) {
            return (Date) cellValue;
        }
        // Excel stores a date as a day count whose fraction is the time of day, so DateUtil turns
        // a value ending in .5 into a date at noon.
        if (cellValue instanceof Number) {
            return DateUtil.getJavaDate(((Number) cellValue).doubleValue());
        }
        String text = cellValue.toString().trim();
        if (StringUtils.isEmpty(text)) {
            return null;
        }
        // Each pattern gets a fresh non-lenient formatter and parse position, so fields out of
        // range, such as month 13, fail instead of rolling over into the next year.
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            // 须整段文本都是日期，避免只解析了前半段
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        // 文本形式的 Excel 日期序号
        if (text.matches("\\d+(\\.\\d+)?")) {
            return DateUtil.getJavaDate(new BigDecimal(text).doubleValue());
        }
        // The row index is zero-based, so one is added to show the row number a user sees in the
        // sheet.
        throw new KDBizException(String.format(ResManager.loadKDString("sheet页：%1$s，第%2$s行，日期【%3$s】格式有误，请按yyyy-MM-dd格式录入。",
                "ImportDateTimeHelper_0", "tmc-fpm-business"), sheet.getSheetName(), row + 1, text));
    }
}
